/*
 * Flags `goto` in C++, C# and Objective-C by supplying an XPath query over shallow-parsed entities
 * and a finding message to the inherited base class.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ruleset.EAutosarCpp14Rule;
import eu.galriro.check.framework.core.ruleset.EMisraC2012Rule;
import eu.galriro.check.framework.core.ruleset.RulesetAutosarCpp14;
import eu.galriro.check.framework.core.ruleset.RulesetMisraC2012;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Reports usages of the <code>goto</code> statement in C++, C# and
 * Objective-C.
 */
@RulesetAutosarCpp14(EAutosarCpp14Rule.A6_6_1)
@RulesetMisraC2012(EMisraC2012Rule.MISRA_15_1)
@Check(id = "cqse-go-to", languages = { ELanguage.CPP, ELanguage.CS,
		ELanguage.OBJECTIVE_C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class GoToCheck extends EntityFirstLineFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// The leading // searches at any depth, so `goto` statements nested inside functions or
		// blocks also match.
		return "//STATEMENT[name-matches('goto')]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity foundEntity) {

		// The message ignores foundEntity, so every finding from this check gets identical text.
		return "Statement `goto` should not be used";
	}
}
