package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

/**
 * This checks that there are no <code>out</code> parameters. They may be used in C#, but should
 * better be avoided.
 *
 */
@Check(id = "cqse-no-out-parameters", languages = { ELanguage.CS }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoOutParametersCheck extends NoParameterModifierBase {

	/** This check's name. */
	protected static final String NAME = "Avoid using `out` on parameters";

	/**
	 * Initializes the {@link NoOutParametersCheck}.
	 */
	public NoOutParametersCheck() {
		// The token type and the keyword text both name the out modifier and must stay in step if
		// this is adapted for another modifier.
		super(ETokenType.OUT, "out");
	}
}
