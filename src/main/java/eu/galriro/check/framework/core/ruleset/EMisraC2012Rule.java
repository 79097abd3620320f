package eu.galriro.check.framework.core.ruleset;

/** The rules of MISRA C:2012 that checks implement (see {@link RulesetMisraC2012}). */
public enum EMisraC2012Rule implements IRulesetRule {

	/** Rule 3.1. */
	MISRA_3_1("3.1", "The character sequences /* and // shall not be used within a comment"),

	/** Rule 8.5. */
	MISRA_8_5("8.5", "An external object or function shall be declared once in one and only one file"),

	/** Rule 15.1. */
	MISRA_15_1("15.1", "The goto statement should not be used");

	/** The rule's id. */
	private final String ruleId;

	/** The rule's text. */
	private final String ruleText;

	/** Constructor. */
	EMisraC2012Rule(String ruleId, String ruleText) {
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
