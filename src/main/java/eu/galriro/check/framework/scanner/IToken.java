package eu.galriro.check.framework.scanner;

/**
 * A token produced by a scanner: its type, its text and where it was found. Tokens are
 * immutable.
 */
public interface IToken {

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the text of the token as it appears in the scanned text. */
	String getText();

	/** Returns the character offset of the token's first character in the scanned text. */
	int getOffset();

	/**
	 * Returns the character offset of the token's last character (inclusive), i.e.
	 * <code>getOffset() + getText().length() - 1</code>.
	 */
	int getEndOffset();

	/** Returns the 1-based number of the line the token starts on. */
	int getLineNumber();

	/** Returns the 1-based number of the line the token ends on. */
	default int getEndLineNumber() {
		return getLineNumber() + (int) getText().chars().filter(character -> character == '\n').count();
	}

	/** Returns the language the token was scanned in. */
	ELanguage getLanguage();

	/** Returns the id of the token's origin, usually the uniform path of the scanned file. */
	String getOriginId();

	/**
	 * Creates a token of the same language as this one with the given type, offset, line number,
	 * text and origin.
	 */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
