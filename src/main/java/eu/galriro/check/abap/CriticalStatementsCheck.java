/*
 * Flags ABAP statements from a configurable list as security critical, supplying only that list
 * and the finding prefix. CriticalStatementsCheckBase builds an XPath over statement subtypes from
 * the first word of each entry. For multi-word entries it also requires the entity's start tokens
 * to match every keyword. Each hit is reported as the prefix followed by the statement text.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** This check evaluates critical ABAP Statements that might introduce security flaws */
@ACheck(
		name = CriticalStatementsCheck.CHECK_NAME,
		description = "<p>Critical statements should be avoided since the dagner to introduce secuirty flaws is high. Usually these statemts should be"
				+ " never used in production code, these might be neccessery e.g. for code generators or other development related activities but then the containing objects "
				+ "should be placed in packages which  will not be transported to the production system. If used, these should be properly document why the"
				+ " statement is needed.</p><p>The statements which are regarded as critical can be spedified in the analysis profile.</p><p>Statements which are considered as critical are in general:</p><ul><li>EDITOR-CALL - allows to modify ABAP programs regardless if development authorizaton is granted to the executing user</li><li>GENERATE SUBROUTINE POOL - generates FORM routines at runtime, securtiy critical code could be obfuscated in this way. A severe vulnerability exists if the code is generated from external input.</li><li>INSERT REPORT -  generates programs (REPORTS) at runtime, as with GENERATE SUBROUTINE POOL, securtiy critical code could be obfuscated in this way. A severe vulnerability exists if the code is generated from external input.</li></ul>",
		groupName = "Security",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.ABAP, 
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CriticalStatementsCheck extends CriticalStatementsCheckBase {

	/** Check name */
	/* package */ static final String CHECK_NAME = "Critical Statement";


	/** Statements which are considered as critical */
	@ACheckOption(name = CHECK_NAME + " - List of Statements", description = "Comma separted list of keywords which introduce critical statemetns.")
	private Set<String> criticalStatements =new HashSet<>( CollectionUtils.asHashSet("EDITOR-CALL", "GENERATE SUBROUTINE POOL", "INSERT REPORT"));

	/** {@inheritDoc} */
	@Override
	protected Set<String> getStatements() {
		// The base class splits each entry on whitespace and uses the lowercased first word as the
		// subtype. For example, "GENERATE SUBROUTINE POOL" selects subtype generate and requires
		// start tokens GENERATE, SUBROUTINE, POOL. A single word such as EDITOR-CALL is matched on
		// the subtype alone. Every word of a multi-word entry goes through ETokenType.valueOf
		// after uppercasing, so a word with no token type of that name throws
		// IllegalArgumentException.
		return criticalStatements;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessage() {
		// The trailing space is needed because the base class appends the statement directly,
		// giving e.g. "Critical statement: INSERT REPORT".
		return "Critical statement: ";
	}

}
