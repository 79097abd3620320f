package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Scanner for IEC 61131-3 structured text. Words are case-insensitive: the operator words (AND, OR, XOR, NOT, MOD)
 * and TRUE/FALSE get their operator and literal types, other words the keyword type of the same name if there is
 * one, else they are identifiers. Comments are <code>(* *)</code>, <code>/* *&#47;</code> and <code>//</code>;
 * pragmas in braces are {@link ETokenType#PRAGMA_DIRECTIVE}s; typed literals such as <code>16#FF</code> or
 * <code>T#5s</code> are one literal token.
 */
final class Iec61131Scanner {

	/** The operator words and literal words by their upper-case text. */
	private static final Map<String, ETokenType> WORD_TYPES = ScannerUtils
			.readTable("AND=ANDAND OR=OROR XOR NOT MOD TRUE=BOOLEAN_LITERAL FALSE=BOOLEAN_LITERAL");

	/** The operators and delimiters, longest first. */
	private static final Map<String, ETokenType> OPERATORS = ScannerUtils.readTable(":==EQ =>=DOUBLE_ARROW <>=NOTEQ "
			+ "<==LTEQ >==GTEQ **=POWER ..=DOTDOT ==EQEQ <=LT >=GT +=PLUS -=MINUS *=MULT /=DIV &=ANDAND ^=XOR (=LPAREN "
			+ ")=RPAREN [=LBRACK ]=RBRACK ,=COMMA ;=SEMICOLON :=COLON .=DOT #=HASH");

	/** Hidden constructor. */
	private Iec61131Scanner() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Scans the text into tokens (comments included) with the given origin id. */
	static List<IToken> scan(String text, String originId) {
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
			int end;
			ETokenType type;
			if (text.startsWith("(*", position) || text.startsWith("/*", position)) {
				end = indexAfter(text, text.charAt(position) == '(' ? "*)" : "*/", position + 2);
				type = ETokenType.TRADITIONAL_COMMENT;
			} else if (text.startsWith("//", position)) {
				end = text.indexOf('\n', position);
				if (end < 0) {
					end = text.length();
				}
				type = ETokenType.END_OF_LINE_COMMENT;
			} else if (c == '{') {
				end = indexAfter(text, "}", position + 1);
				type = ETokenType.PRAGMA_DIRECTIVE;
			} else if (c == '\'' || c == '"') {
				end = position + 1;
				while (end < text.length() && text.charAt(end) != c) {
					end += text.charAt(end) == '$' ? 2 : 1;
				}
				end = Math.min(end + 1, text.length());
				type = ETokenType.STRING_LITERAL;
			} else if (Character.isLetterOrDigit(c) || c == '_') {
				end = skipWord(text, position);
				String word = text.substring(position, end);
				if (end < text.length() && text.charAt(end) == '#' && end + 1 < text.length()
						&& text.charAt(end + 1) != '#') {
					end = skipWord(text, end + 1);
					type = ETokenType.INTEGER_LITERAL;
				} else if (Character.isDigit(c)) {
					type = word.matches("[0-9_]+") ? ETokenType.INTEGER_LITERAL : ETokenType.FLOATING_POINT_LITERAL;
				} else {
					type = wordType(word);
				}
			} else {
				type = ETokenType.ILLEGAL_CHARACTER;
				end = position + 1;
				for (Map.Entry<String, ETokenType> operator : OPERATORS.entrySet()) {
					if (text.startsWith(operator.getKey(), position)) {
						type = operator.getValue();
						end = position + operator.getKey().length();
						break;
					}
				}
			}
			String tokenText = text.substring(position, end);
			tokens.add(new Token(type, position, line, tokenText, originId, ELanguage.IEC61131));
			line += (int) tokenText.chars().filter(character -> character == '\n').count();
			position = end;
		}
		return tokens;
	}

	/** Returns the index after the first occurrence of the end text from the index, or the text's length. */
	private static int indexAfter(String text, String endText, int from) {
		int index = text.indexOf(endText, from);
		if (index < 0) {
			return text.length();
		}
		return index + endText.length();
	}

	/**
	 * Returns the index after the word (or number, with a fraction and exponent) at the index; a point followed by a
	 * digit belongs to a number.
	 */
	private static int skipWord(String text, int index) {
		int end = index;
		while (end < text.length()) {
			char c = text.charAt(end);
			boolean numberPart = Character.isDigit(text.charAt(index)) && (c == '.' && end + 1 < text.length()
					&& Character.isDigit(text.charAt(end + 1))
					|| (c == '+' || c == '-') && Character.toUpperCase(text.charAt(end - 1)) == 'E');
			if (!Character.isLetterOrDigit(c) && c != '_' && !numberPart) {
				return end;
			}
			end++;
		}
		return end;
	}

	/** Returns the type of the word. */
	private static ETokenType wordType(String word) {
		String upperCase = word.toUpperCase(Locale.ROOT);
		if (WORD_TYPES.containsKey(upperCase)) {
			return WORD_TYPES.get(upperCase);
		}
		try {
			ETokenType type = ETokenType.valueOf(upperCase);
			if (type.getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
				return type;
			}
		} catch (IllegalArgumentException e) {
			// no keyword of this name
		}
		return ETokenType.IDENTIFIER;
	}
}
