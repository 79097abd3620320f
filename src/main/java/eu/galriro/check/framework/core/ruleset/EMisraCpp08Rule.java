package eu.galriro.check.framework.core.ruleset;

/**
 * The rules of MISRA C++:2008 that checks implement (see {@link RulesetMisraCpp08}). No check in the build names
 * one yet, so there are no constants.
 */
public enum EMisraCpp08Rule implements IRulesetRule {
	;

	/** The rule's id. */
	private final String ruleId;

	/** The rule's text. */
	private final String ruleText;

	/** Constructor. */
	EMisraCpp08Rule(String ruleId, String ruleText) {
		this.ruleId = ruleId;
		this.ruleText = ruleText;
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleId() {
		return ruleId;
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleText() {
		return ruleText;
	}
}
