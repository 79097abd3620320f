package eu.galriro.check.python;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Documentation strings should be enclosed in triple quotes.
 * <p>
 * This check works on the unfiltered tokens of the lexer.
 */
@ACheck(name = "Enclose doc-strings in triple quotes", description = "Documentation strings should be enclosed in triple quotes.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class EncloseDocStringsInTripleQuotesCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Documentation must be placed after the opening colon token, and
		// before the first child token.
		List<IToken> comments = getPossibleDocStringsWithoutTripleQuote();
		// Ignore all entities without children, since they can't have
		// documentation strings (e.g. our grammar is so that empty methods
		// per definition have no children!)
		for (ShallowEntity entity : CollectionUtils.filter(select("//METHOD | // TYPE"),
				ShallowEntity::hasChildren)) {
			Optional<IToken> comment = findInvalidDocumentationComment(entity, comments);
			if (comment.isPresent()) {
				createFinding("Documentation strings have to be enclosed in triple quotes",
						comment.get());
			}
		}
	}

	/**
	 * Finds the first documentation comment of the entity, i.e. a comment in the
	 * line after the entity's final colon, and returns it only if it is a plain
	 * string literal.
	 */
	private static Optional<IToken> findInvalidDocumentationComment(ShallowEntity entity,
			List<IToken> comments) {

		// The caller must pass an entity with at least one child, because the first token of the
		// first child is read below.
		Optional<IToken> lastColonToken = getFinalColonToken(entity);

		// method without colon (thus no body) has no doc-comments
		if (!lastColonToken.isPresent()) {
			return Optional.empty();
		}

		// first token of the entity's body
		IToken firstChildToken = entity.getChildren().get(0).ownStartTokens().get(0);

		// The first candidate in token order wins, so a comment on that line shadows a string
		// literal after it.
		Optional<IToken> docComment = comments.stream()
				.filter(comment -> isDocumentationComment(comment, lastColonToken.get(), firstChildToken))
				.findFirst();

		// Only a plain STRING_LITERAL gives a finding; a comment in that position yields empty.
		return docComment.filter(comment -> comment.getType() == ETokenType.STRING_LITERAL);
	}

	/**
	 * Checks if the comment is valid documentation comment within a method or type
	 */
	private static boolean isDocumentationComment(IToken comment, IToken lastColonToken,
			IToken firstChildToken) {
		// Documentation comments are in the line directly after the colon, and
		// must not end after the first child token.
		if (lastColonToken.getLineNumber() == comment.getLineNumber() - 1
				&& comment.getEndOffset() <= firstChildToken.getEndOffset()) {
			return true;
		}
		return false;
	}

	/** Finds the last colon token of the given entity (if it has one). */
	private static Optional<IToken> getFinalColonToken(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// The last colon is used because the start tokens may contain earlier colons, e.g. in "def
		// f(x: int) -> y:"; only the last one opens the body.
		int colonIndex = TokenStreamUtils.findLast(tokens, ETokenType.COLON);
		if (colonIndex == -1) {
			return Optional.empty();
		}
		return Optional.of(tokens.get(colonIndex));
	}

	/** Returns all string literals and comments. */
	private List<IToken> getPossibleDocStringsWithoutTripleQuote() {
		// Unfiltered tokens are used so that comments are among the candidates.
		return CollectionUtils.filter(context.getUnfilteredTokens(),
				EncloseDocStringsInTripleQuotesCheck::mayBeDocStringWithoutTripleQuotes);
	}

	/** Checks if the token is a possible doc-string without triple quotes. */
	private static boolean mayBeDocStringWithoutTripleQuotes(IToken token) {
		ETokenType type = token.getType();
		// Comments are kept on purpose: if a comment comes first after the colon, it is chosen as
		// the candidate and no finding is reported.
		if ((type != ETokenType.STRING_LITERAL)
				&& (type.getTokenClass() != ETokenType.ETokenClass.COMMENT)) {
			return false;
		}
		return true;
	}
}
