package eu.galriro.check.framework.core;

/**
 * Central location for property names used by individual checks or the check framework itself.
 */
public class FindingPropertyNames {

	/**
	 * Property name used to store the old-style rule ID, which some tools rely on for identifying checks.
	 */
	public static final String RULE_ID_FINDING_PROPERTY_NAME = "Rule ID";

	/**
	 * Property name used to store the Check's readable name. This property is used by some tools for UI purposes.
	 */
	public static final String RULE_NAME_FINDING_PROPERTY_NAME = "Rule name";

	/**
	 * Property name used to store the recommended actions that can be relayed to tool users. This property is used by
	 * some tools for UI purposes.
	 */
	public static final String RECOMMENDED_ACTION_FINDING_PROPERTY_NAME = "Recommended Action";

	/**
	 * Property name used to store a finding's number of instances, e.g. for Checks which report several instances of
	 * a finding per file/line.
	 */
	public static final String INSTANCES_PROPERTY = "Instances";

	/**
	 * Property name used to store a finding's length.
	 */
	public static final String LENGTH_PROPERTY = "Character Length";

	/**
	 * Property name used to store a kube-score comment on the finding.
	 */
	public static final String KUBE_SCORE_COMMENT = "kube-score Comment";

	/**
	 * Property used to mark a finding as having been marked as a false positive externally.
	 */
	public static final String MARKED_AS_FALSE_POSITIVE_EXTERNALLY_PROPERTY = "Marked as False Positive externally";

	/**
	 * Property used to store whether a finding has been tolerated externally.
	 * 
	 * For displaying information to the user, see {@link #EXTERNAL_TOLERATION_MESSAGE_PROPERTY}.
	 */
	public static final String TOLERATED_EXTERNALLY_PROPERTY = "Tolerated Externally";

	/**
	 * Property used to store the message of an external toleration of a finding.
	 */
	public static final String EXTERNAL_TOLERATION_MESSAGE_PROPERTY = "External Toleration Message";

	/**
	 * Suffix appended to some property names when shown to the user.
	 */
	public static final String IMPORTANT_PROPERTY_SUFFIX = " [important]";

}
