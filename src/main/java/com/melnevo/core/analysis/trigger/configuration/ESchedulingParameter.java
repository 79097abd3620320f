package com.melnevo.core.analysis.trigger.configuration;

/** Parameters that tell the scheduler when and how a configured trigger runs. */
public enum ESchedulingParameter {

	/** The interval between two runs of a periodic trigger, a {@link java.time.Duration}. */
	PERIOD,

	/** The number of scheduling iterations to pass before the trigger runs the first time. */
	WARM_UP_ITERATIONS,

	/** Whether the trigger runs only after the build completeness analysis. */
	RUN_POST_BUILD_COMPLETENESS,

	/** The trigger's {@link ETriggerConcurrency}. */
	CONCURRENCY,

	/** Whether the trigger is scheduled with low priority. */
	LOW_PRIO
}
