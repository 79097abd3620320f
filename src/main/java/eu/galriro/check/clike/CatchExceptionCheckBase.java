package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

/**
 * Base class of checks on the exception types that catch clauses of C-like languages catch. Each type of a
 * multi-catch (<code>A | B e</code>) is checked on its own; a catch without a type (C#'s <code>catch</code>)
 * is checked with an empty class name.
 */
public abstract class CatchExceptionCheckBase extends EntityCheckBase {

	/** Returns the message of the finding for a catch of the class. */
	protected abstract String getFindingMessage(Optional<String> className);

	/** Returns whether catching the class (as written) deserves a finding. */
	protected abstract boolean createFindingForException(Optional<String> className, ShallowEntity shallowEntity)
			throws CheckException;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('catch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> catchedTokens = TokenStreamUtils.tokensBetweenWithNesting(entity.ownStartTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
		if (catchedTokens.isEmpty()) {
			check(Optional.empty(), entity);
			return;
		}
		for (List<IToken> typeTokens : TokenStreamUtils.split(catchedTokens, ETokenType.OR)) {
			int end = typeTokens.size();
			// drop the variable name after the type
			if (end > 1 && typeTokens.get(end - 1).getType() == ETokenType.IDENTIFIER
					&& typeTokens.get(end - 2).getType() == ETokenType.IDENTIFIER) {
				end--;
			}
			int start = end - 1;
			while (start >= 2 && typeTokens.get(start - 1).getType() == ETokenType.DOT) {
				start -= 2;
			}
			if (start >= 0) {
				check(Optional.of(TokenStreamTextUtils.concatTokenTexts(typeTokens.subList(start, end))), entity);
			}
		}
	}

	/** Creates a finding on the catch clause if catching the class deserves one. */
	private void check(Optional<String> className, ShallowEntity entity) throws CheckException {
		if (createFindingForException(className, entity)) {
			createFindingOnFirstLine(getFindingMessage(className), entity);
		}
	}
}
