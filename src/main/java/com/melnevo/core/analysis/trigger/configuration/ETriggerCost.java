package com.melnevo.core.analysis.trigger.configuration;

/** The expected cost of running a trigger, used when planning which triggers run together. */
public enum ETriggerCost {

	/** The usual cost of a trigger. */
	NORMAL
}
