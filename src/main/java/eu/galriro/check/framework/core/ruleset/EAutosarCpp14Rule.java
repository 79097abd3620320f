package eu.galriro.check.framework.core.ruleset;

/** The rules of the AUTOSAR C++14 guidelines that checks implement (see {@link RulesetAutosarCpp14}). */
public enum EAutosarCpp14Rule implements IRulesetRule {

	/** Rule M3-2-4. */
	M3_2_4("M3-2-4", "An identifier with external linkage shall have exactly one definition"),

	/** Rule A6-6-1. */
	A6_6_1("A6-6-1", "The goto statement shall not be used");

	/** The rule's id. */
	private final String ruleId;

	/** The rule's text. */
	private final String ruleText;

	/** Constructor. */
	EAutosarCpp14Rule(String ruleId, String ruleText) {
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
