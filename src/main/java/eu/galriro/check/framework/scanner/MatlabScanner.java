package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for MATLAB (also the MATLAB action language of Stateflow and the expressions in Simulink block
 * parameters). Each line break is an {@link ETokenType#EOL} token (none after a <code>...</code> continuation),
 * and a text that does not end with one gets an empty EOL at its end. Comments (<code>%</code> to the end of the
 * line, <code>%{</code> ... <code>%}</code> blocks) are {@link ETokenType#COMMENT}s. A quote right after a name,
 * a number, a closing bracket or another transposition is a {@link ETokenType#TRANSPOSE}, else it starts a string
 * literal. Keywords without a token type of their own are identifiers.
 */
/* package */ final class MatlabScanner {

	/** The words with a token type of their own, as <code>word</code> or <code>word=TYPE</code>. */
	private static final String KEYWORDS = "break case catch continue else elseif end false=BOOLEAN_LITERAL for "
			+ "function if otherwise return switch true=BOOLEAN_LITERAL try while";

	/** The operators and delimiters. */
	private static final String OPERATORS = "+=PLUS -=MINUS *=MULT .*=DOT_STAR /=MATRIX_RIGHT_DIV ./=DIV "
			+ "\\=BACKSLASH .\\=BACKSLASH ^=POWER .^=POWER .'=TRANSPOSE ===EQEQ ~==NOTEQ !==NOTEQ <=LT <==LTEQ >=GT "
			+ ">==GTEQ &=AND |=OR &&=ANDAND ||=OROR ~=COMP !=NOT ==EQ :=COLON ,=COMMA ;=SEMICOLON (=LPAREN "
			+ ")=RPAREN [=LBRACK ]=RBRACK {=LBRACE }=RBRACE .=DOT @=AT_OPERATOR";

	/** The token types after which a directly following quote is a transposition. */
	private static final Set<ETokenType> TRANSPOSABLE = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL,
			ETokenType.TRANSPOSE, ETokenType.END, ETokenType.BOOLEAN_LITERAL);

	/** Maps keyword texts to their token types. */
	private static final Map<String, ETokenType> KEYWORD_TYPES = ScannerUtils.readTable(KEYWORDS);

	/** Maps operator texts to their token types. */
	private static final Map<String, ETokenType> OPERATOR_TYPES = ScannerUtils.readTable(OPERATORS);

	/** The scanned text. */
	private final String text;

	/** The origin id given to the tokens. */
	private final String originId;

	/** The tokens found so far. */
	private final List<IToken> tokens = new ArrayList<>();

	/** The current position. */
	private int position = 0;

	/** The 1-based current line. */
	private int line = 1;

	/** Constructor. */
	private MatlabScanner(String text, String originId) {
		this.text = text;
		this.originId = originId;
	}

	/** Scans the text into tokens whose origin is the given id. */
	/* package */ static List<IToken> scan(String text, String originId) {
		return new MatlabScanner(text, originId).scan();
	}

	/** Scans the whole text. */
	private List<IToken> scan() {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n' || c == '\r') {
				int start = position;
				position += text.startsWith("\r\n", position) ? 2 : 1;
				add(ETokenType.EOL, start, text.substring(start, position));
				line++;
			} else if (text.startsWith("...", position)) {
				skipRestOfLine();
				position += text.startsWith("\r\n", position) ? 2 : 1;
				line++;
			} else if (Character.isWhitespace(c)) {
				position++;
			} else if (c == '%') {
				scanComment();
			} else {
				scanToken(c);
			}
		}
		if (!tokens.isEmpty() && tokens.getLast().getType() != ETokenType.EOL) {
			add(ETokenType.EOL, text.length(), "");
		}
		return tokens;
	}

	/** Moves the position to the next line break or the end of the text. */
	private void skipRestOfLine() {
		while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
			position++;
		}
	}

	/** Scans a line comment, or a block comment if <code>%{</code> stands alone on its line. */
	private void scanComment() {
		int start = position;
		skipRestOfLine();
		String lineStart = text.substring(text.lastIndexOf('\n', start - 1) + 1, start);
		if (text.substring(start, position).strip().equals("%{") && lineStart.isBlank()) {
			int startLine = line;
			while (position < text.length()) {
				position += text.startsWith("\r\n", position) ? 2 : 1;
				line++;
				int lineBegin = position;
				skipRestOfLine();
				if (text.substring(lineBegin, position).strip().equals("%}")) {
					break;
				}
			}
			String comment = text.substring(start, position);
			tokens.add(new Token(ETokenType.COMMENT, start, startLine, comment, originId, ELanguage.MATLAB));
			return;
		}
		add(ETokenType.COMMENT, start, text.substring(start, position));
	}

	/** Scans the token starting with c at the position and adds it. */
	private void scanToken(char c) {
		int start = position;
		if (c == '\'' && !isTranspose() || c == '"') {
			scanString(c);
		} else if (Character.isLetter(c)) {
			while (position < text.length()
					&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
				position++;
			}
			String word = text.substring(start, position);
			add(KEYWORD_TYPES.getOrDefault(word, ETokenType.IDENTIFIER), start, word);
		} else if (Character.isDigit(c) || c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1))) {
			scanNumber();
		} else if (c == '\'') {
			position++;
			add(ETokenType.TRANSPOSE, start, "'");
		} else {
			for (int length = Math.min(2, text.length() - start); length > 0; length--) {
				ETokenType type = OPERATOR_TYPES.get(text.substring(start, start + length));
				if (type != null) {
					position += length;
					add(type, start, text.substring(start, position));
					return;
				}
			}
			position++;
			add(ETokenType.ILLEGAL_CHARACTER, start, text.substring(start, position));
		}
	}

	/** Returns whether a quote at the position is a transposition: right after a transposable token. */
	private boolean isTranspose() {
		if (tokens.isEmpty()) {
			return false;
		}
		IToken previous = tokens.getLast();
		return previous.getEndOffset() == position - 1 && TRANSPOSABLE.contains(previous.getType());
	}

	/** Scans a string literal in the given quotes; a doubled quote stands for the quote. */
	private void scanString(char quote) {
		int start = position++;
		while (position < text.length() && text.charAt(position) != '\n') {
			if (text.charAt(position) == quote) {
				if (position + 1 < text.length() && text.charAt(position + 1) == quote) {
					position += 2;
					continue;
				}
				position++;
				break;
			}
			position++;
		}
		add(ETokenType.STRING_LITERAL, start, text.substring(start, position));
	}

	/**
	 * Scans a number: digits, a fraction (not if the dot starts an element-wise operator), an exponent and an
	 * imaginary unit. Numbers with a fraction, an exponent or an imaginary unit are floating point literals.
	 */
	private void scanNumber() {
		int start = position;
		if (text.startsWith("0x", position) || text.startsWith("0X", position)) {
			position += 2;
			while (position < text.length() && Character.isLetterOrDigit(text.charAt(position))) {
				position++;
			}
			add(ETokenType.INTEGER_LITERAL, start, text.substring(start, position));
			return;
		}
		boolean floatingPoint = false;
		skipDigits();
		if (position < text.length() && text.charAt(position) == '.'
				&& (position + 1 >= text.length() || "*/\\^'".indexOf(text.charAt(position + 1)) < 0)
				&& !text.startsWith("...", position)) {
			floatingPoint = true;
			position++;
			skipDigits();
		}
		if (position < text.length() && "eEdD".indexOf(text.charAt(position)) >= 0) {
			int exponent = position + 1;
			if (exponent < text.length() && "+-".indexOf(text.charAt(exponent)) >= 0) {
				exponent++;
			}
			if (exponent < text.length() && Character.isDigit(text.charAt(exponent))) {
				floatingPoint = true;
				position = exponent;
				skipDigits();
			}
		}
		if (position < text.length() && "ijIJ".indexOf(text.charAt(position)) >= 0) {
			floatingPoint = true;
			position++;
		}
		add(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, start,
				text.substring(start, position));
	}

	/** Moves the position over digits. */
	private void skipDigits() {
		while (position < text.length() && Character.isDigit(text.charAt(position))) {
			position++;
		}
	}

	/** Adds a token of the given type on the current line. */
	private void add(ETokenType type, int offset, String tokenText) {
		tokens.add(new Token(type, offset, line, tokenText, originId, ELanguage.MATLAB));
	}
}
