package eu.galriro.check.framework.scanner;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The immutable {@link IToken} that the scanners produce. */
public final class Token implements IToken, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The type. */
	private final ETokenType type;

	/** The character offset of the first character. */
	private final int offset;

	/** The 1-based line number. */
	private final int lineNumber;

	/** The text. */
	private final String text;

	/** The id of the origin (usually a uniform path). */
	private final String originId;

	/** The language the token belongs to. */
	private final ELanguage language;

	/** Constructor. */
	public Token(ETokenType type, int offset, int lineNumber, String text, String originId, ELanguage language) {
		CCSMAssert.isNotNull(type, "type");
		CCSMAssert.isNotNull(text, "text");
		CCSMAssert.isNotNull(language, "language");
		this.type = type;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		return offset + text.length() - 1;
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(type, offset, lineNumber, text, originId, language);
	}

	/** Tokens are equal if type, text, position, origin and language are equal. */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof Token token && type == token.type && offset == token.offset
				&& lineNumber == token.lineNumber && text.equals(token.text)
				&& Objects.equals(originId, token.originId) && language == token.language;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(type, offset, lineNumber, text, originId, language);
	}

	/** Returns e.g. <code>IDENTIFIER 'x' (line 1, offset 4)</code>. */
	@Override
	public String toString() {
		return type + " '" + text + "' (line " + lineNumber + ", offset " + offset + ")";
	}
}
