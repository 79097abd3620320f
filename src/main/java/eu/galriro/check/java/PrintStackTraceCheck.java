/*
 * Reports statements that call printStackTrace() with no arguments. The XPath string limits the
 * entities handed to processEntity to simple statements. Each statement's tokens are searched for
 * the call shape ".name()", and the identifier in that shape is compared against
 * PRINT_STACK_TRACE. Every finding carries the same fixed message from getFindingMessage.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Checks if a statement contains a call to the Throwable's printStackTrace()
 * method. 
 */
@ACheck(name = "Call to printStackTrace()", description = "Avoid use of printStackTrace() calls.",
		groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW,
		languages = { ELanguage.JAVA }, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PrintStackTraceCheck extends EntityFindingCheckBase {

	/** Name of the print stack trace call */
	private static final String PRINT_STACK_TRACE = "printStackTrace";

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The entity is ignored, so every finding from this check has identical text.
		return "Avoid use of printStackTrace() calls.";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> statementTokens = entity.includedTokens();
		// Each returned index is where a DOT IDENTIFIER LPAREN RPAREN match starts, so it points
		// at the DOT. A call with arguments, such as e.printStackTrace(out), has tokens between
		// the parentheses and does not fit this sequence.
		List<Integer> callIndices = TokenStreamUtils.findTokenTypeSequences(statementTokens, 0, ETokenType.DOT,
				ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.RPAREN);
		for (int index : callIndices) {
			// index+1 is the IDENTIFIER after the DOT, and the comparison is exact and
			// case-sensitive. A statement with two matching calls gets two findings.
			if (statementTokens.get(index+1).getText().equals(PRINT_STACK_TRACE)) {
				createFinding(getFindingMessage(entity), entity);
			}
		}
	}

	@Override
	protected String getXPathSelectionString() {
		// Only simple statements are selected, so the token search never spans a whole block.
		return "//STATEMENT[subtype('simple statement')]";
	}
}
