/*
 * Reads three tracking settings (CPU time, CPU bytes and memory) from the configuration service
 * once, at construction, and exposes each one as an immutable pair of flags. Each setting maps
 * "all" to tracking-all and "none" to disabled. Any other value, including the default "top",
 * leaves both flags false. The object is a snapshot, so later configuration changes appear only in
 * a newly built instance.
 */
package com.valbevan.apm.transit.impl.config;

import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

/**
 * This implementation of configuration.
 */
public class TxnConfigurationImpl implements ITxnConfiguration {
	/**
	 * For each pair at most one flag is true; both false is the middle mode.
	 */
	private final boolean isCPUTimeTrackingAll, isCPUTimeDisabled;
	private final boolean isCPUByteTrackingAll, isCPUByteDisabled;
	private final boolean isMemoryDisabled, isMemoryTrackingAll;

	/**
	 * Constructor.
	 * 
	 * @param configuration from registry configuration.
	 */
	public TxnConfigurationImpl( IConfiguration configuration ) {
		// The configuration must be non-null. Comparisons are exact and case-sensitive, so "All"
		// falls into the else branch. Example: "none" gives isCPUTimeTrackingAll false and
		// isCPUTimeDisabled true.
		String setting = configuration.getStringValue( "transaction.tracking.cpu.time",
				"top" );
		if ( setting.equals( "all" ) ) {
			isCPUTimeTrackingAll = true;
			isCPUTimeDisabled = false;
		}
		else if ( setting.equals( "none" ) ) {
			isCPUTimeTrackingAll = false;
			isCPUTimeDisabled = true;
		}
		else {
			isCPUTimeTrackingAll = false;
			isCPUTimeDisabled = false;
		}

		setting = configuration.getStringValue( "transaction.tracking.cpu.byte",
				"top" );
		if ( setting.equals( "all" ) ) {
			isCPUByteDisabled = false;
			isCPUByteTrackingAll = true;
		}
		else if ( setting.equals( "none" ) ) {
			isCPUByteTrackingAll = false;
			isCPUByteDisabled = true;
		}
		else {
			isCPUByteTrackingAll = false;
			isCPUByteDisabled = false;
		}

		// Memory follows the same three-way mapping as the two CPU settings above.
		setting = configuration.getStringValue( "transaction.tracking.memory", "top" );
		if ( setting.equals( "all" ) ) {
			isMemoryDisabled = false;
			isMemoryTrackingAll = true;
		}
		else if ( setting.equals( "none" ) ) {
			isMemoryTrackingAll = false;
			isMemoryDisabled = true;
		}
		else {
			isMemoryTrackingAll = false;
			isMemoryDisabled = false;
		}
	}

	@Override
	public boolean isCPUByteTrackingAll() {
		return isCPUByteTrackingAll;
	}

	@Override
	public boolean isCPUByteDisabled() {
		return isCPUByteDisabled;
	}

	@Override
	public boolean isCPUTimeTrackingAll() {
		return isCPUTimeTrackingAll;
	}

	@Override
	public boolean isCPUTimeDisabled() {
		return isCPUTimeDisabled;
	}

	@Override
	public boolean isMemoryTrackingAll() {
		return isMemoryTrackingAll;
	}

	@Override
	public boolean isMemoryDisabled() {
		return isMemoryDisabled;
	}

}
