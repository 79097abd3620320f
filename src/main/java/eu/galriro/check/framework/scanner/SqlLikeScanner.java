package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Scanner for the SQL-like languages PL/SQL, ESQL and SQLScript. Keywords are case-insensitive;
 * words that have no token type of their own (e.g. <code>procedure</code> or <code>then</code>)
 * are identifiers, which the parsers compare by text. Strings are in single quotes (a doubled
 * quote escapes one), double-quoted names are identifiers, comments start with <code>--</code>
 * or are in <code>/* ... *&#47;</code>. Whitespace is skipped; comments stay in the token stream.
 */
/* package */ final class SqlLikeScanner {

	/** The languages this scanner scans. */
	/* package */ static final Set<ELanguage> LANGUAGES = Set.of(ELanguage.PLSQL, ELanguage.ESQL, ELanguage.SQLSCRIPT);

	/** The words with a token type of their own, as <code>word</code> or <code>word=TYPE</code>. */
	private static final String KEYWORDS = "and=ANDAND as begin call case create default delete do else end "
			+ "false=BOOLEAN_LITERAL for from function group having if in index inout insert into is key not=NOT "
			+ "null=NULL_LITERAL on or=OROR order out package return select set table true=BOOLEAN_LITERAL union "
			+ "update value when where while with";

	/** The operators and delimiters, longest first where one starts another. */
	private static final String OPERATORS = "||=CONCATENATION :==EQ =>=DOUBLE_ARROW <>=NOTEQ !==NOTEQ <==LTEQ "
			+ ">==GTEQ <<=LSHIFT >>=RSHIFT **=POWER ..=DOTDOT (=LPAREN )=RPAREN [=LBRACK ]=RBRACK ,=COMMA ;=SEMICOLON "
			+ ".=DOT ==EQ <=LT >=GT +=PLUS -=MINUS *=MULT /=DIV %=MOD :=COLON @=AT_OPERATOR";

	/** Maps lower-case keyword texts to their token types. */
	private static final Map<String, ETokenType> KEYWORD_TYPES = ScannerUtils.readTable(KEYWORDS);

	/** Maps operator texts to their token types, in table order. */
	private static final Map<String, ETokenType> OPERATOR_TYPES = ScannerUtils.readTable(OPERATORS);

	/** Hidden constructor. */
	private SqlLikeScanner() {
		// static scanning only
	}

	/** Scans the text of the given language into tokens whose origin is the given id. */
	/* package */ static List<IToken> scan(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		int position = 0;
		int line = 1;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isWhitespace(c)) {
				if (c == '\n') {
					line++;
				}
				position++;
				continue;
			}
			int start = position;
			ETokenType type;
			if (text.startsWith("--", position)) {
				position = ScannerUtils.lineEnd(text, position);
				type = ETokenType.END_OF_LINE_COMMENT;
			} else if (text.startsWith("/*", position)) {
				int end = text.indexOf("*/", position + 2);
				position = end < 0 ? text.length() : end + 2;
				type = ETokenType.TRADITIONAL_COMMENT;
			} else if (c == '\'' || c == '"') {
				position = quotedEnd(text, position, c);
				type = c == '\'' ? ETokenType.STRING_LITERAL : ETokenType.IDENTIFIER;
			} else if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
					&& Character.isDigit(text.charAt(position + 1)))) {
				position = numberEnd(text, position);
				type = text.substring(start, position).matches("\\d+") ? ETokenType.INTEGER_LITERAL
						: ETokenType.FLOATING_POINT_LITERAL;
			} else if (Character.isLetter(c) || c == '_') {
				while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
						|| "_$#".indexOf(text.charAt(position)) >= 0)) {
					position++;
				}
				type = KEYWORD_TYPES.getOrDefault(text.substring(start, position).toLowerCase(Locale.ROOT),
						ETokenType.IDENTIFIER);
			} else {
				type = ETokenType.ILLEGAL_CHARACTER;
				position++;
				for (Map.Entry<String, ETokenType> operator : OPERATOR_TYPES.entrySet()) {
					if (text.startsWith(operator.getKey(), start)) {
						type = operator.getValue();
						position = start + operator.getKey().length();
						break;
					}
				}
			}
			String tokenText = text.substring(start, position);
			tokens.add(new Token(type, start, line, tokenText, originId, language));
			line += (int) tokenText.chars().filter(character -> character == '\n').count();
		}
		return tokens;
	}

	/** Returns the index after the literal starting with the quote at the position; a doubled quote escapes one. */
	private static int quotedEnd(String text, int position, char quote) {
		int current = position + 1;
		while (current < text.length()) {
			if (text.charAt(current) == quote) {
				if (current + 1 < text.length() && text.charAt(current + 1) == quote) {
					current += 2;
					continue;
				}
				return current + 1;
			}
			current++;
		}
		return text.length();
	}

	/** Returns the index after the number starting at the position (digits, fraction, exponent). */
	private static int numberEnd(String text, int position) {
		int current = position;
		while (current < text.length() && (Character.isDigit(text.charAt(current)) || (text.charAt(current) == '.'
				&& !text.startsWith("..", current) && !text.startsWith("..", current - 1)))) {
			current++;
		}
		if (current + 1 < text.length() && (text.charAt(current) == 'e' || text.charAt(current) == 'E')
				&& (Character.isDigit(text.charAt(current + 1)) || "+-".indexOf(text.charAt(current + 1)) >= 0)) {
			current += 2;
			while (current < text.length() && Character.isDigit(text.charAt(current))) {
				current++;
			}
		}
		return current;
	}
}
