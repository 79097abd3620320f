/*
 * Flags private methods declared final. The XPath narrows entities to ordinary methods with the
 * private modifier. processEntity then looks in the method's own start tokens for a FINAL keyword
 * before the parameter list's opening parenthesis. Requiring FINAL before LPAREN keeps a final
 * parameter from counting. The finding message names the method.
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

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks whether private methods are declared final.
 */
@ACheck(name = "Private methods must not be final",
	description = "Since private methods cannot be overridden, declaring them as final is unnecessary.",
	groupName = "Bad practice", 
	defaultEnablement = EFindingEnablement.YELLOW,
	languages = { ELanguage.JAVA, ELanguage.XTEND },
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PrivateMethodsMustNotBeFinalCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//METHOD[subtype('method') and modifiers('private')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// find returns the first matching index, or -1 when the token is absent.
		int methodStartIndex = TokenStreamUtils.find(tokens, ETokenType.LPAREN);
		int finalTokenIndex = TokenStreamUtils.find(tokens, ETokenType.FINAL);
		// Without a parenthesis or without any FINAL token, there is nothing to compare, so no
		// finding is made.
		if (methodStartIndex == -1 || finalTokenIndex == -1) {
			return;
		}
		// For "private final void run(" FINAL is at 1 and LPAREN at 4, so a finding is made. For
		// "private void run(final int x" the first FINAL is at 4, after LPAREN at 3, so no finding
		// is made.
		if (finalTokenIndex < methodStartIndex) {
			createFinding(getFindingMessage(entity), entity);
		}
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return new StringBuilder().append("Private method ").append(entity.getName()).append(" must not be final")
				.toString();
	}
}
