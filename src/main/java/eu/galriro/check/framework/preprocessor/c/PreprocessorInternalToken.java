package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;

/**
 * An empty identifier token that the macro expansion inserts for its own bookkeeping and removes again before the
 * expansion is done. Its {@link UseCase} tells what it stands for.
 */
public class PreprocessorInternalToken implements IToken {

	/** What an internal token is used for. */
	public enum UseCase {

		/** Stands for an empty macro argument next to <code>##</code> (the "placemarker" of the C standard). */
		EMPTY_MACRO_ARGUMENT_TOKEN,

		/** Stands for a replacement without tokens, so index calculations during the rescan stay right. */
		EXPANSION_BLOCKER_TOKEN
	}

	/** The use case. */
	final UseCase useCase;

	/** The token whose position and origin this one takes. */
	private final IToken referenceToken;

	/** Constructor. */
	private PreprocessorInternalToken(IToken referenceToken, UseCase useCase) {
		this.referenceToken = referenceToken;
		this.useCase = useCase;
	}

	/** Creates an internal token for the use case at the position of the given token. */
	public static PreprocessorInternalToken createFromToken(IToken referenceToken, UseCase useCase) {
		return new PreprocessorInternalToken(referenceToken, useCase);
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return ETokenType.IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return referenceToken.getOffset();
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		return referenceToken.getOffset() - 1;
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return referenceToken.getLineNumber();
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return referenceToken.getLanguage();
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return referenceToken.getOriginId();
	}

	/** {@inheritDoc} */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(type, offset, lineNumber, text, originId, getLanguage());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return useCase + " (line " + getLineNumber() + ")";
	}
}
