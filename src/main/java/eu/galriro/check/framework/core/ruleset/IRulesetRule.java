package eu.galriro.check.framework.core.ruleset;

/** A rule of a coding standard (ruleset), implemented by the constants of the ruleset's rule enum. */
public interface IRulesetRule {

	/** Returns the rule's id within its ruleset, e.g. <code>15.1</code>. */
	String getRuleId();

	/** Returns the rule's text. */
	String getRuleText();
}
