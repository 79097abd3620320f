package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner for ABAP and ABAP CDS. Keywords are matched ignoring case and become keyword token types. In ABAP a
 * <code>*</code> in the first column starts a comment line (its token includes the line break), <code>"</code> a
 * comment to the end of the line, <code>'x'</code> is a {@link ETokenType#CHARACTER_LITERAL} (quotes included),
 * <code>`x`</code> and <code>|x|</code> are string literals, and a name joins its components selected with
 * <code>-</code> or <code>~</code> (<code>sy-uname</code> is one identifier). In ABAP CDS comments start with
 * <code>//</code> or <code>--</code> or are <code>/* *&#47;</code> blocks, <code>'x'</code> is a
 * {@link ETokenType#STRING_LITERAL}, and an enumeration value such as <code>#CHECK</code> is one token. Whitespace
 * is skipped; offsets are character offsets, line numbers are 1-based.
 */
/* package */ final class AbapScanner {

	/** Keywords of ABAP, as in {@link CLikeScanner}: <code>text=TYPE</code> or a word named like its type. */
	private static final String ABAP_KEYWORDS = "adjacent and=AND append as assign assigning at badi begin buffer "
			+ "call case catch changing check class class-data class-methods cleanup clear client commit constants "
			+ "continue create customer-function data database dataset default definition delete dialog div=DIV do "
			+ "duplicates dynpro else elseif end endat endcase endclass enddo endexec endform endfunction endif "
			+ "endinterface endloop endmethod endmodule endselect endtry endwhile eq=EQ equiv=EQUIV exceptions exec "
			+ "exit exporting field field-groups field-symbols for form from function ge=GTEQ generate group gt=GT "
			+ "id if implementation importing in index insert interface into is key le=LTEQ like line loop lower "
			+ "lt=LT memory message method methods mod=MOD modify module ne=NOTEQ new not=NOT of on or=OR others "
			+ "parameters perform pool private protected public raise raising ranges read receiving reference report "
			+ "return screen section select select-options selection-screen shared single specified sql statics "
			+ "submit subroutine subscreen table tables textpool transaction transformation transporting try type "
			+ "types update using value when where while with write";

	/** Keywords of ABAP CDS. */
	private static final String CDS_KEYWORDS = "and=AND annotate as define entity expose false=BOOLEAN_LITERAL for "
			+ "from grant key not=NOT null=NULL_LITERAL on or=OR projection role select service true=BOOLEAN_LITERAL "
			+ "view where with";

	/** Operators and delimiters of ABAP, longest first where one starts another. */
	private static final String ABAP_OPERATORS = "->*=POINTERTO_STAR ->=POINTERTO =>=DOUBLE_ARROW <>=NOTEQ ><=NOTEQ "
			+ "<==LTEQ =<=LTEQ >==GTEQ ?==EQ +==PLUSEQ -==MINUSEQ *==MULTEQ /==DIVEQ **=POWER &&=CONCATENATION "
			+ "&=CONCATENATION ==EQ <=LT >=GT +=PLUS -=MINUS *=MULT /=DIV (=LPAREN )=RPAREN [=LBRACK ]=RBRACK {=LBRACE "
			+ "}=RBRACE ,=COMMA :=COLON .=DOT ~=COMP @=AT_OPERATOR #=HASH ?=QUESTION";

	/** Operators and delimiters of ABAP CDS, longest first where one starts another. */
	private static final String CDS_OPERATORS = "<>=NOTEQ !==NOTEQ <==LTEQ >==GTEQ ==EQ <=LT >=GT +=PLUS -=MINUS "
			+ "*=MULT /=DIV (=LPAREN )=RPAREN [=LBRACK ]=RBRACK {=LBRACE }=RBRACE ,=COMMA :=COLON ;=SEMICOLON .=DOT "
			+ "@=AT_OPERATOR ?=QUESTION";

	/** The ABAP scanner. */
	private static final AbapScanner ABAP = new AbapScanner(ELanguage.ABAP, ABAP_KEYWORDS, ABAP_OPERATORS);

	/** The ABAP CDS scanner. */
	private static final AbapScanner ABAP_CDS = new AbapScanner(ELanguage.ABAP_CDS, CDS_KEYWORDS, CDS_OPERATORS);

	/** The language scanned. */
	private final ELanguage language;

	/** Maps lower-case keyword texts to their token types. */
	private final Map<String, ETokenType> keywords;

	/** The operator texts with their types, in the order they are tried. */
	private final Map<String, ETokenType> operators;

	/** Constructor. */
	private AbapScanner(ELanguage language, String keywordTable, String operatorTable) {
		this.language = language;
		keywords = ScannerUtils.readTable(keywordTable);
		operators = ScannerUtils.readTable(operatorTable);
	}

	/** Returns the scanner for ABAP or ABAP CDS. */
	public static AbapScanner forLanguage(ELanguage language) {
		if (language == ELanguage.ABAP_CDS) {
			return ABAP_CDS;
		}
		return ABAP;
	}

	/** Scans the text into tokens whose origin is the given id. */
	public List<IToken> scan(String text, String originId) {
		List<IToken> tokens = new ArrayList<>();
		int position = 0;
		int line = 1;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n') {
				line++;
				position++;
				continue;
			}
			if (Character.isWhitespace(c) || c == '\uFEFF') {
				position++;
				continue;
			}
			int end = scanToken(text, position);
			ETokenType type = typeOf(text, position, end);
			String tokenText = text.substring(position, end);
			tokens.add(new Token(type, position, line, tokenText, originId, language));
			line += (int) tokenText.chars().filter(character -> character == '\n').count();
			position = end;
		}
		return tokens;
	}

	/** Returns the end (exclusive) of the token starting at the position. */
	private int scanToken(String text, int position) {
		char c = text.charAt(position);
		boolean firstColumn = position == 0 || text.charAt(position - 1) == '\n';
		if (language == ELanguage.ABAP && ((c == '*' && firstColumn) || c == '"')) {
			int newline = text.indexOf('\n', position);
			if (c == '*') {
				return newline < 0 ? text.length() : newline + 1;
			}
			return ScannerUtils.lineEnd(text, position);
		}
		if (language == ELanguage.ABAP_CDS && (text.startsWith("//", position) || text.startsWith("--", position))) {
			return ScannerUtils.lineEnd(text, position);
		}
		if (language == ELanguage.ABAP_CDS && text.startsWith("/*", position)) {
			int end = text.indexOf("*/", position + 2);
			return end < 0 ? text.length() : end + 2;
		}
		if (c == '\'' || (language == ELanguage.ABAP && (c == '`' || c == '|'))) {
			return quotedEnd(text, position, c);
		}
		if (Character.isDigit(c)) {
			int end = position;
			while (end < text.length() && (Character.isDigit(text.charAt(end))
					|| (language == ELanguage.ABAP_CDS && text.charAt(end) == '.' && end + 1 < text.length()
							&& Character.isDigit(text.charAt(end + 1))))) {
				end++;
			}
			return end;
		}
		if (isWordStart(text, position)) {
			return wordEnd(text, position + 1);
		}
		for (Map.Entry<String, ETokenType> operator : operators.entrySet()) {
			if (text.startsWith(operator.getKey(), position)) {
				return position + operator.getKey().length();
			}
		}
		return position + 1;
	}

	/** Returns whether a word (name, keyword or CDS enumeration value) starts at the position. */
	private boolean isWordStart(String text, int position) {
		char c = text.charAt(position);
		char next = position + 1 < text.length() ? text.charAt(position + 1) : 0;
		if (Character.isLetter(c) || c == '_' || c == '%' || c == '$'
				|| (c == '!' && language == ELanguage.ABAP && Character.isLetter(next))) {
			return true;
		}
		if (c == '#') {
			return language == ELanguage.ABAP_CDS && Character.isLetter(next);
		}
		// a namespace prefix such as /ABC/CL_X
		return c == '/' && Character.isLetterOrDigit(next) && text.indexOf('/', position + 1) > position + 1
				&& text.substring(position + 1, text.indexOf('/', position + 1)).chars().allMatch(
						character -> Character.isLetterOrDigit(character) || character == '_');
	}

	/** Returns the end of the word whose second character is at the position. */
	private int wordEnd(String text, int position) {
		int end = position;
		while (end < text.length()) {
			char c = text.charAt(end);
			boolean joinsComponent = language == ELanguage.ABAP && (c == '-' || c == '~' || c == '/')
					&& end + 1 < text.length() && isWordPart(text.charAt(end + 1));
			if (!isWordPart(c) && !joinsComponent) {
				break;
			}
			end++;
		}
		return end;
	}

	/** Returns whether the character may continue a word. */
	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '%' || c == '$';
	}

	/**
	 * Returns the end of the literal quoted with the given character at the position: a doubled quote stands for
	 * itself, in a string template (<code>|...|</code>) a backslash escapes. An unterminated literal ends at the
	 * line end.
	 */
	private static int quotedEnd(String text, int position, char quote) {
		int end = position + 1;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (quote == '|' && c == '\\') {
				end += 2;
				continue;
			}
			if (c == '\n' && quote != '|') {
				return end;
			}
			if (c == quote) {
				if (quote != '|' && end + 1 < text.length() && text.charAt(end + 1) == quote) {
					end += 2;
					continue;
				}
				return end + 1;
			}
			end++;
		}
		return text.length();
	}

	/** Returns the type of the token from start to end. */
	private ETokenType typeOf(String text, int start, int end) {
		char c = text.charAt(start);
		String tokenText = text.substring(start, end);
		if ((language == ELanguage.ABAP && (c == '*' || c == '"') && isCommentStart(text, start))
				|| (language == ELanguage.ABAP_CDS && (tokenText.startsWith("//") || tokenText.startsWith("--")))) {
			return c == '*' ? ETokenType.TRADITIONAL_COMMENT : ETokenType.END_OF_LINE_COMMENT;
		}
		if (language == ELanguage.ABAP_CDS && tokenText.startsWith("/*")) {
			return ETokenType.TRADITIONAL_COMMENT;
		}
		if (c == '\'') {
			return language == ELanguage.ABAP ? ETokenType.CHARACTER_LITERAL : ETokenType.STRING_LITERAL;
		}
		if (c == '`' || (c == '|' && language == ELanguage.ABAP)) {
			return ETokenType.STRING_LITERAL;
		}
		if (Character.isDigit(c)) {
			return tokenText.contains(".") ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL;
		}
		if (isWordStart(text, start)) {
			return keywords.getOrDefault(tokenText.toLowerCase(Locale.ROOT), ETokenType.IDENTIFIER);
		}
		for (Map.Entry<String, ETokenType> operator : operators.entrySet()) {
			if (operator.getKey().equals(tokenText)) {
				return operator.getValue();
			}
		}
		return ETokenType.ILLEGAL_CHARACTER;
	}

	/** Returns whether the ABAP <code>*</code> or <code>"</code> at the position starts a comment. */
	private static boolean isCommentStart(String text, int position) {
		return text.charAt(position) == '"' || position == 0 || text.charAt(position - 1) == '\n';
	}
}
