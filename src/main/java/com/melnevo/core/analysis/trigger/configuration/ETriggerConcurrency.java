package com.melnevo.core.analysis.trigger.configuration;

/** How a trigger may run beside other triggers. */
public enum ETriggerConcurrency {

	/** Runs alone: no other trigger runs at the same time. */
	ISOLATED,

	/** Runs beside others as long as none of them writes the stores this trigger writes. */
	OUTPUT_ISOLATED,

	/** Runs beside any other trigger. */
	PARALLEL,

	/** A maintenance trigger that runs beside other triggers. */
	MAINTENANCE_PARALLEL
}
