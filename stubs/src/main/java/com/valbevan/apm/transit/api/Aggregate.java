// Stand-in for the agent's transit API: a named count, total, min and max of values.
package com.valbevan.apm.transit.api;

public class Aggregate
{
	private final String name;
	private long count;
	private long total;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	public Aggregate( String name ) {
		this.name = name;
	}

	// The flavor and description only label the aggregate for the agent's displays.
	public Aggregate( String name, String flavor, String description ) {
		this( name );
	}

	public synchronized void update( long value ) {
		count++;
		total += value;
		min = Math.min( min, value );
		max = Math.max( max, value );
	}

	/** Folds another aggregate of the same name into this one. */
	public synchronized void merge( Aggregate other ) {
		synchronized ( other )
		{
			count += other.count;
			total += other.total;
			min = Math.min( min, other.min );
			max = Math.max( max, other.max );
		}
	}

	public String getName() {
		return name;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getTotal() {
		return total;
	}

	public synchronized long getMin() {
		return min;
	}

	public synchronized long getMax() {
		return max;
	}

	@Override
	public synchronized String toString() {
		return name + "[count=" + count + ", total=" + total + ", min=" + min + ", max=" + max + "]";
	}
}
