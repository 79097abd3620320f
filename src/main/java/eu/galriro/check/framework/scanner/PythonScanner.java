package eu.galriro.check.framework.scanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Scanner for Python. Besides the usual tokens it marks the block structure: an {@link ETokenType#EOL}
 * token ends each logical line (not within brackets or after a backslash continuation), and a
 * {@link ETokenType#DEDENT} token (empty, right after the line's EOL) ends each indented block
 * that the next line leaves. Triple-quoted strings are {@link ETokenType#MULTILINE_STRING_LITERAL}s,
 * other strings {@link ETokenType#STRING_LITERAL}s; comments (<code>#</code>) stay in the token
 * stream. Keywords without a token type of their own (e.g. <code>pass</code>) are identifiers.
 */
/* package */ final class PythonScanner {

	/** The words with a token type of their own, as <code>word</code> or <code>word=TYPE</code>. */
	private static final String KEYWORDS = "and=ANDAND as assert break class continue def elif else "
			+ "False=BOOLEAN_LITERAL finally for from if import in is None=NULL_LITERAL not=NOT or=OROR return "
			+ "True=BOOLEAN_LITERAL try while with yield";

	/** The operators and delimiters. */
	private static final String OPERATORS = "(=LPAREN )=RPAREN [=LBRACK ]=RBRACK {=LBRACE }=RBRACE ,=COMMA "
			+ ":=COLON ;=SEMICOLON .=DOT ...=ELLIPSIS @=AT_OPERATOR ==EQ :==EQ ->=ARROW +==PLUSEQ -==MINUSEQ "
			+ "*==MULTEQ /==DIVEQ //==DIVEQ %==MODEQ **==POWEREQ &==ANDEQ |==OREQ ^==XOREQ <<==LSHIFTEQ "
			+ ">>==RSHIFTEQ ===EQEQ !==NOTEQ <=LT >=GT <==LTEQ >==GTEQ +=PLUS -=MINUS *=MULT /=DIV //=DIV %=MOD "
			+ "**=POWER <<=LSHIFT >>=RSHIFT &=AND |=OR ^=XOR ~=COMP";

	/** The characters that open brackets. */
	private static final String TOKEN_OPENERS = "([{";

	/** The characters that close brackets. */
	private static final String TOKEN_CLOSERS = ")]}";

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

	/** The indentations of the open blocks, innermost first; the file level has 0. */
	private final Deque<Integer> indentations = new ArrayDeque<>(List.of(0));

	/** The current position. */
	private int position = 0;

	/** The 1-based current line. */
	private int line = 1;

	/** The nesting depth of brackets. */
	private int depth = 0;

	/** The last token that is not a comment, or null. */
	private IToken lastSignificant;

	/** Constructor. */
	private PythonScanner(String text, String originId) {
		this.text = text;
		this.originId = originId;
	}

	/** Scans the text into tokens whose origin is the given id. */
	/* package */ static List<IToken> scan(String text, String originId) {
		return new PythonScanner(text, originId).scan();
	}

	/** Scans the whole text. */
	private List<IToken> scan() {
		boolean atLineStart = true;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (atLineStart && depth == 0) {
				atLineStart = false;
				closeBlocks();
				continue;
			}
			if (c == '\n') {
				endLine(position, "\n");
				position++;
				line++;
				atLineStart = depth == 0;
			} else if (c == '\\' && position + 1 < text.length() && "\r\n".indexOf(text.charAt(position + 1)) >= 0) {
				position += text.startsWith("\r\n", position + 1) ? 3 : 2;
				line++;
			} else if (Character.isWhitespace(c)) {
				position++;
			} else {
				scanToken(c);
			}
		}
		depth = 0;
		endLine(text.length(), "");
		indentations.removeFirst();
		indentations.forEach(indentation -> addDedent());
		return tokens;
	}

	/**
	 * Reads the indentation at the start of a line that holds code and adds a DEDENT for each block
	 * whose indentation is deeper; a deeper indentation opens a block.
	 */
	private void closeBlocks() {
		int start = position;
		while (position < text.length() && (text.charAt(position) == ' ' || text.charAt(position) == '\t')) {
			position++;
		}
		if (position >= text.length() || "#\r\n".indexOf(text.charAt(position)) >= 0) {
			return;
		}
		int indentation = position - start;
		while (indentation < indentations.peek()) {
			indentations.pop();
			addDedent();
		}
		if (indentation > indentations.peek()) {
			indentations.push(indentation);
		}
	}

	/** Adds an EOL at the given offset if the logical line holds code and does not continue. */
	private void endLine(int offset, String eolText) {
		if (depth == 0 && lastSignificant != null && lastSignificant.getType() != ETokenType.EOL
				&& lastSignificant.getType() != ETokenType.DEDENT) {
			add(ETokenType.EOL, offset, eolText);
		}
	}

	/** Scans the token starting with c at the position and adds it. */
	private void scanToken(char c) {
		int start = position;
		if (c == '#') {
			while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
				position++;
			}
			add(ETokenType.END_OF_LINE_COMMENT, start, text.substring(start, position));
			return;
		}
		int prefixEnd = position;
		while (prefixEnd < text.length() && prefixEnd - position < 2
				&& "rbufRBUF".indexOf(text.charAt(prefixEnd)) >= 0) {
			prefixEnd++;
		}
		if (prefixEnd < text.length() && (text.charAt(prefixEnd) == '\'' || text.charAt(prefixEnd) == '"')) {
			scanString(start, prefixEnd);
		} else if (Character.isLetter(c) || c == '_') {
			while (position < text.length()
					&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
				position++;
			}
			String word = text.substring(start, position);
			add(KEYWORD_TYPES.getOrDefault(word, ETokenType.IDENTIFIER), start, word);
		} else if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1)))) {
			boolean floatingPoint = false;
			while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
					|| text.charAt(position) == '_' || text.charAt(position) == '.' || ((text.charAt(position) == '+'
							|| text.charAt(position) == '-') && "eE".indexOf(text.charAt(position - 1)) >= 0
							&& !text.startsWith("0x", start)))) {
				floatingPoint |= text.charAt(position) == '.' || "eEjJ".indexOf(text.charAt(position)) >= 0
						&& !text.startsWith("0x", start);
				position++;
			}
			add(floatingPoint ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, start,
					text.substring(start, position));
		} else {
			scanOperator(start);
		}
	}

	/** Scans a string literal whose (optional) prefix starts at start and whose quote is at quoteIndex. */
	private void scanString(int start, int quoteIndex) {
		char quote = text.charAt(quoteIndex);
		String tripleQuote = String.valueOf(quote).repeat(3);
		String delimiter = text.startsWith(tripleQuote, quoteIndex) ? tripleQuote : String.valueOf(quote);
		position = quoteIndex + delimiter.length();
		while (position < text.length() && !text.startsWith(delimiter, position)
				&& (delimiter.length() == 3 || text.charAt(position) != '\n')) {
			position += text.charAt(position) == '\\' ? 2 : 1;
		}
		position = Math.min(text.length(), position + (text.startsWith(delimiter, position) ? delimiter.length() : 0));
		ETokenType type = delimiter.length() == 3 ? ETokenType.MULTILINE_STRING_LITERAL : ETokenType.STRING_LITERAL;
		String literal = text.substring(start, position);
		add(type, start, literal);
		line += (int) literal.chars().filter(character -> character == '\n').count();
	}

	/** Scans the longest operator at the position; a character that starts none is an illegal character. */
	private void scanOperator(int start) {
		for (int length = Math.min(3, text.length() - start); length > 0; length--) {
			ETokenType type = OPERATOR_TYPES.get(text.substring(start, start + length));
			if (type != null) {
				position += length;
				if (TOKEN_OPENERS.indexOf(text.charAt(start)) >= 0) {
					depth++;
				} else if (TOKEN_CLOSERS.indexOf(text.charAt(start)) >= 0) {
					depth = Math.max(0, depth - 1);
				}
				add(type, start, text.substring(start, position));
				return;
			}
		}
		position++;
		add(ETokenType.ILLEGAL_CHARACTER, start, text.substring(start, position));
	}

	/** Adds a DEDENT right after the last EOL, on its line. */
	private void addDedent() {
		IToken eol = lastSignificant;
		IToken token = new Token(ETokenType.DEDENT, eol.getOffset() + eol.getText().length(), eol.getLineNumber(), "",
				originId, ELanguage.PYTHON);
		tokens.add(token);
		lastSignificant = token;
	}

	/** Adds a token of the given type on the current line. */
	private void add(ETokenType type, int offset, String tokenText) {
		IToken token = new Token(type, offset, line, tokenText, originId, ELanguage.PYTHON);
		tokens.add(token);
		if (type.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
			lastSignificant = token;
		}
	}
}
