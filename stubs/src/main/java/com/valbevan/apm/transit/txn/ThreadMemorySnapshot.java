// Stand-in for the agent's transaction model: bytes allocated by a thread, or a difference of two such readings.
package com.valbevan.apm.transit.txn;

import java.lang.management.ManagementFactory;

public class ThreadMemorySnapshot
{
	private final long allocatedBytes;

	private ThreadMemorySnapshot( long allocatedBytes ) {
		this.allocatedBytes = allocatedBytes;
	}

	/** Reads the current thread's allocated bytes; -1 when the JVM cannot tell. */
	static ThreadMemorySnapshot take() {
		final com.sun.management.ThreadMXBean bean = ( com.sun.management.ThreadMXBean ) ManagementFactory.getThreadMXBean();
		return new ThreadMemorySnapshot( bean.getThreadAllocatedBytes( Thread.currentThread().getId() ) );
	}

	/** The bytes allocated since start; -1 when either reading is unknown. */
	ThreadMemorySnapshot since( ThreadMemorySnapshot start ) {
		if ( allocatedBytes < 0 || start.allocatedBytes < 0 )
		{
			return new ThreadMemorySnapshot( -1 );
		}
		return new ThreadMemorySnapshot( allocatedBytes - start.allocatedBytes );
	}

	public long getAllocatedBytes() {
		return allocatedBytes;
	}

	@Override
	public String toString() {
		return allocatedBytes + " bytes";
	}
}
