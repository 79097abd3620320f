package eu.galriro.check.framework.core;

/** How the findings of a check are rated, or whether the check runs at all. */
public enum EFindingEnablement {

	/** Findings are critical. */
	RED,

	/** Findings are warnings. */
	YELLOW,

	/** The check does not run unless a check mapping enables it. */
	OFF,

	/**
	 * Marks, in a check mapping's default enablement (<code>YELLOW!AUTO</code>), that the rating may be chosen
	 * automatically.
	 */
	AUTO
}
