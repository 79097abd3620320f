/*
 * Flags ESQL parameters declared with the `inout` modifier by passing the INOUT token type to the
 * shared parameter-modifier base class.
 */
package eu.galriro.check.esql;

import eu.galriro.check.cs.NoParameterModifierBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

@Check(id = "cqse-no-inout-parameters", languages = { ELanguage.ESQL }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoInoutParametersCheck extends NoParameterModifierBase {

	/** The name of this check. */
	protected static final String NAME = "Avoid using `inout` on parameters";

	// Fixes the modifier to search for as INOUT, so the constructor takes no arguments.
	public NoInoutParametersCheck() {
		super(ETokenType.INOUT);
	}

}
