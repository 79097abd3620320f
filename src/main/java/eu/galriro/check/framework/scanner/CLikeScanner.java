package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Table-driven scanner for the C-like languages (Java, Xtend, C, C++, C++/CLI, Objective-C,
 * Objective-C++, C#, JavaScript and Gosu). Each language has its keyword table, operator table
 * and a few lexical features (preprocessor lines, string forms, regular expressions). Whitespace
 * is skipped; comments stay in the token stream. Offsets are character offsets in the scanned
 * text, line numbers are 1-based.
 */
/* package */ final class CLikeScanner {

	/** The languages of the C preprocessor family. */
	private static final Set<ELanguage> C_FAMILY = EnumSet.of(ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/** Keywords and word operators of C and C++ (the C scanner knows the C++ words, too). */
	private static final String C_AND_CPP_KEYWORDS = "alignas alignof and=ANDAND and_eq=ANDEQ asm auto bitand=AND "
			+ "bitor=OR bool break case catch char char8_t char16_t char32_t class compl=COMP concept const consteval "
			+ "constexpr constinit const_cast continue co_await co_return co_yield decltype default delete do double "
			+ "dynamic_cast else enum explicit export extern false=BOOLEAN_LITERAL float for friend goto if inline int "
			+ "long mutable namespace new noexcept noreturn not=NOT not_eq=NOTEQ nullptr=NULL_LITERAL operator "
			+ "or=OROR or_eq=OREQ private protected public register reinterpret_cast requires restrict return short "
			+ "signed sizeof static static_assert static_cast struct switch template this thread_local throw "
			+ "true=BOOLEAN_LITERAL try typedef typeid typename union unsigned using virtual void volatile wchar_t "
			+ "while xor=XOR xor_eq=XOREQ _Alignas=ALIGNAS _Alignof=ALIGNOF _Bool=BOOL _Noreturn=NORETURN "
			+ "_Static_assert=STATIC_ASSERT _Thread_local=THREAD_LOCAL __asm=ASM __asm__=ASM __attribute__=ATTRIBUTE "
			+ "__inline=INLINE __inline__=INLINE __restrict=RESTRICT __restrict__=RESTRICT";

	/** Additional keywords of C++/CLI. */
	private static final String CPP_MS_CLI_KEYWORDS = "delegate event finally gcnew property";

	/** Additional keywords of Objective-C (the words after an <code>@</code> are listed separately). */
	private static final String OBJECTIVE_C_KEYWORDS = "id retain";

	/** The words that form a keyword token together with a leading <code>@</code> in Objective-C. */
	private static final String OBJECTIVE_C_AT_KEYWORDS = "autoreleasepool catch class dynamic encode end finally "
			+ "implementation import interface optional package private property protected protocol public required "
			+ "selector synchronized synthesize throw try";

	/** Keywords of Java. */
	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const "
			+ "continue default do double else enum extends false=BOOLEAN_LITERAL final finally float for goto if "
			+ "implements import instanceof int interface long native new null=NULL_LITERAL package private "
			+ "protected public return short static strictfp super switch synchronized this throw throws transient "
			+ "true=BOOLEAN_LITERAL try void volatile while";

	/** Keywords of Xtend. */
	private static final String XTEND_KEYWORDS = "abstract annotation as case catch class create def default dispatch "
			+ "do else enum extends extension false=BOOLEAN_LITERAL final finally for if implements import instanceof "
			+ "interface new null=NULL_LITERAL override package private protected public return static super switch "
			+ "synchronized this throw throws true=BOOLEAN_LITERAL try typeof val var while";

	/** Keywords of C#. */
	private static final String CS_KEYWORDS = "abstract as base bool break byte case catch char checked class const "
			+ "continue decimal default delegate do double else enum event explicit extern false=BOOLEAN_LITERAL "
			+ "finally fixed float for foreach goto if implicit in int interface internal is lock long namespace new "
			+ "null=NULL_LITERAL object operator out override params private protected public readonly ref return "
			+ "sbyte sealed short sizeof stackalloc static string struct switch this throw true=BOOLEAN_LITERAL try "
			+ "typeof uint ulong unchecked unsafe ushort using virtual void volatile while";

	/** Keywords of JavaScript. */
	private static final String JAVASCRIPT_KEYWORDS = "break case catch class const continue debugger default delete "
			+ "do else export extends false=BOOLEAN_LITERAL finally for function if import in instanceof let new "
			+ "null=NULL_LITERAL return static super switch this throw true=BOOLEAN_LITERAL try typeof var void "
			+ "while with yield";

	/** Keywords and word operators of Gosu. */
	private static final String GOSU_KEYWORDS = "abstract and=ANDAND as break case catch class construct continue "
			+ "default delegate do else enhancement enum eval extends false=BOOLEAN_LITERAL final finally for foreach "
			+ "function get if implements in interface internal new not=NOT null=NULL_LITERAL or=OROR outer override "
			+ "package private property protected public readonly represents return set static super switch this "
			+ "throw transient true=BOOLEAN_LITERAL try typeas typeis typeof uses using var void while";

	/** Operators and delimiters of all C-like languages. */
	private static final String COMMON_OPERATORS = "(=LPAREN )=RPAREN {=LBRACE }=RBRACE [=LBRACK ]=RBRACK "
			+ ";=SEMICOLON ,=COMMA .=DOT ...=ELLIPSIS ==EQ ===EQEQ !==NOTEQ <=LT >=GT <==LTEQ >==GTEQ +=PLUS -=MINUS "
			+ "*=MULT /=DIV %=MOD ++=PLUSPLUS --=MINUSMINUS +==PLUSEQ -==MINUSEQ *==MULTEQ /==DIVEQ %==MODEQ &=AND "
			+ "|=OR ^=XOR ~=COMP !=NOT &&=ANDAND ||=OROR &==ANDEQ |==OREQ ^==XOREQ <<=LSHIFT >>=RSHIFT <<==LSHIFTEQ "
			+ ">>==RSHIFTEQ ?=QUESTION :=COLON";

	/** Additional operators of the C family. */
	private static final String C_FAMILY_OPERATORS = "::=SCOPE ->=POINTERTO ->*=POINTERTO_STAR .*=DOT_STAR "
			+ "<=>=SPACESHIP ##=CONCATENATION";

	/** Additional operators of Java. */
	private static final String JAVA_OPERATORS = "::=DOUBLE_COLON ->=ARROW @=AT_OPERATOR >>>=URSHIFT >>>==URSHIFTEQ";

	/** Additional operators of Xtend. */
	private static final String XTEND_OPERATORS = "::=DOUBLE_COLON ->=ARROW =>=DOUBLE_ARROW @=AT_OPERATOR "
			+ "?.=SAFECALL_OPERATOR ?:=ELVIS ..=DOTDOT **=POWER ====EQEQEQ !===NOTEQEQ #=HASH";

	/** Additional operators of C#. */
	private static final String CS_OPERATORS = "::=DOUBLE_COLON ->=ARROW =>=DOUBLE_ARROW ?.=SAFECALL_OPERATOR "
			+ "??=NULL_COALESCING ??==NULL_COALESCING_EQ";

	/** Additional operators of JavaScript. */
	private static final String JAVASCRIPT_OPERATORS = "=>=DOUBLE_ARROW ?.=SAFECALL_OPERATOR ??=NULL_COALESCING "
			+ "??==NULL_COALESCING_EQ ====EQEQEQ !===NOTEQEQ **=POWER **==POWEREQ &&==ANDANDEQ ||==OROREQ "
			+ ">>>=URSHIFT >>>==URSHIFTEQ @=AT_OPERATOR";

	/** Additional operators of Gosu. */
	private static final String GOSU_OPERATORS = "->=ARROW ?.=SAFECALL_OPERATOR ?:=ELVIS ..=DOTDOT @=AT_OPERATOR "
			+ "\\=BACKSLASH";

	/** Token types other than identifiers and literals after which a JavaScript slash is a division. */
	private static final Set<ETokenType> VALUE_ENDS = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.THIS, ETokenType.SUPER, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** The scanner of each language, created on first use. */
	private static final Map<ELanguage, CLikeScanner> SCANNERS = new EnumMap<>(ELanguage.class);

	/** The language scanned. */
	private final ELanguage language;

	/** Maps keyword texts to their token types. */
	private final Map<String, ETokenType> keywords;

	/** Maps the words after <code>@</code> to keyword types (Objective-C only). */
	private final Map<String, ETokenType> atKeywords;

	/** Maps operator texts to their token types. */
	private final Map<String, ETokenType> operators;

	/** Constructor. */
	private CLikeScanner(ELanguage language, String keywordTable, String operatorTable) {
		this.language = language;
		keywords = ScannerUtils.readTable(keywordTable);
		operators = ScannerUtils.readTable(COMMON_OPERATORS + " " + operatorTable);
		atKeywords = isObjectiveC() ? ScannerUtils.readTable(OBJECTIVE_C_AT_KEYWORDS) : Map.of();
	}

	/** Returns the scanner for the language, or null if the language is not C-like. */
	public static synchronized CLikeScanner forLanguage(ELanguage language) {
		if (!SCANNERS.containsKey(language)) {
			SCANNERS.put(language, createScanner(language));
		}
		return SCANNERS.get(language);
	}

	/** Creates the scanner for the language, or returns null if the language is not C-like. */
	private static CLikeScanner createScanner(ELanguage language) {
		return switch (language) {
		case C, CPP -> new CLikeScanner(language, C_AND_CPP_KEYWORDS, C_FAMILY_OPERATORS);
		case CPP_MS_CLI -> new CLikeScanner(language, C_AND_CPP_KEYWORDS + " " + CPP_MS_CLI_KEYWORDS,
				C_FAMILY_OPERATORS);
		case OBJECTIVE_C, OBJECTIVE_CPP -> new CLikeScanner(language,
				C_AND_CPP_KEYWORDS + " " + OBJECTIVE_C_KEYWORDS, C_FAMILY_OPERATORS);
		case JAVA -> new CLikeScanner(language, JAVA_KEYWORDS, JAVA_OPERATORS);
		case XTEND -> new CLikeScanner(language, XTEND_KEYWORDS, XTEND_OPERATORS);
		case CS -> new CLikeScanner(language, CS_KEYWORDS, CS_OPERATORS);
		case JAVASCRIPT -> new CLikeScanner(language, JAVASCRIPT_KEYWORDS, JAVASCRIPT_OPERATORS);
		case GOSU -> new CLikeScanner(language, GOSU_KEYWORDS, GOSU_OPERATORS);
		default -> null;
		};
	}

	/** Returns whether the language is Objective-C or Objective-C++. */
	private boolean isObjectiveC() {
		return language == ELanguage.OBJECTIVE_C || language == ELanguage.OBJECTIVE_CPP;
	}

	/** Returns whether the language has C-style preprocessor lines (the C family and C#). */
	private boolean hasPreprocessor() {
		return C_FAMILY.contains(language) || language == ELanguage.CS;
	}

	/** Scans the text into tokens whose origin is the given id. */
	public List<IToken> scan(String text, String originId) {
		return new Run(text, originId).scan();
	}

	/** One scanning pass over a text. */
	private final class Run {

		/** The scanned text. */
		private final String text;

		/** The origin id given to the tokens. */
		private final String originId;

		/** The tokens found so far. */
		private final List<IToken> tokens = new ArrayList<>();

		/** The current position. */
		private int position = 0;

		/** The offset up to which line breaks have been counted. */
		private int countedUpTo = 0;

		/** The 1-based line number at {@link #countedUpTo}. */
		private int line = 1;

		/** Whether only whitespace lies between the start of the current line and the position. */
		private boolean atLineStart = true;

		/** The last token that is not a comment, for telling regular expressions from divisions. */
		private IToken lastSignificant;

		/** Constructor. */
		private Run(String text, String originId) {
			this.text = text;
			this.originId = originId;
		}

		/** Scans the whole text. */
		private List<IToken> scan() {
			while (position < text.length()) {
				char c = text.charAt(position);
				if (c == '\n' || c == '\r') {
					atLineStart = true;
					position++;
				} else if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF') {
					position++;
				} else {
					int start = position;
					ETokenType type = scanToken(c);
					add(type, start);
				}
			}
			return tokens;
		}

		/** Adds the token from start to the position and records that the line has content. */
		private void add(ETokenType type, int start) {
			while (countedUpTo < start) {
				char c = text.charAt(countedUpTo++);
				if (c == '\n' || (c == '\r' && (countedUpTo >= text.length() || text.charAt(countedUpTo) != '\n'))) {
					line++;
				}
			}
			IToken token = new Token(type, start, line, text.substring(start, position), originId, language);
			tokens.add(token);
			atLineStart = false;
			if (type.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				lastSignificant = token;
			}
		}

		/** Scans the token starting with c at the position, moves past it and returns its type. */
		private ETokenType scanToken(char c) {
			if (c == '#' && hasPreprocessor() && atLineStart) {
				return scanHash();
			}
			if (c == '/' && (at(1) == '/' || at(1) == '*')) {
				return scanComment();
			}
			if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(1)))) {
				return scanNumber();
			}
			ETokenType prefixed = scanPrefixedLiteral(c);
			if (prefixed != null) {
				return prefixed;
			}
			if (Character.isJavaIdentifierStart(c) || (c == '#' && language == ELanguage.JAVASCRIPT
					&& Character.isJavaIdentifierStart(at(1)))) {
				return scanWord();
			}
			if (c == '"' || c == '\'' || (c == '`' && language == ELanguage.JAVASCRIPT)) {
				return scanQuoted(c);
			}
			if (c == '/' && language == ELanguage.JAVASCRIPT && regexAllowed() && scanRegex()) {
				return ETokenType.REGEX_LITERAL;
			}
			return scanOperator(c);
		}

		/** Returns the character at the given distance from the position, or 0 past the end. */
		private char at(int distance) {
			int index = position + distance;
			if (index < text.length()) {
				return text.charAt(index);
			}
			return 0;
		}

		/** Returns whether the text continues with the given string at the position. */
		private boolean lookingAt(String string) {
			return text.startsWith(string, position);
		}

		/**
		 * Scans a <code>#</code> at the start of a line: a preprocessor line if a word or number
		 * follows, otherwise <code>##</code> or a lone <code>#</code>.
		 */
		private ETokenType scanHash() {
			int nameStart = position + 1;
			while (nameStart < text.length() && (text.charAt(nameStart) == ' ' || text.charAt(nameStart) == '\t')) {
				nameStart++;
			}
			if (nameStart >= text.length() || !Character.isJavaIdentifierPart(text.charAt(nameStart))) {
				return scanOperator('#');
			}
			int nameEnd = nameStart;
			while (nameEnd < text.length() && Character.isJavaIdentifierPart(text.charAt(nameEnd))) {
				nameEnd++;
			}
			String name = text.substring(nameStart, nameEnd);
			skipPreprocessorLine();
			return switch (name) {
			case "include", "include_next", "import" -> ETokenType.PREPROCESSOR_INCLUDE;
			case "pragma" -> ETokenType.PRAGMA_DIRECTIVE;
			default -> ETokenType.PREPROCESSOR_DIRECTIVE;
			};
		}

		/**
		 * Moves to the end of the preprocessor line, following backslash line continuations and
		 * block comments; a line comment and trailing whitespace are not part of the line.
		 */
		private void skipPreprocessorLine() {
			int end = position;
			while (position < text.length()) {
				char c = text.charAt(position);
				if (c == '\n' || c == '\r') {
					if (!isContinuedLine()) {
						break;
					}
					position++;
				} else if (c == '/' && at(1) == '/') {
					break;
				} else if (c == '/' && at(1) == '*') {
					skipBlockComment();
					end = position;
					continue;
				} else if (c == '"' || c == '\'') {
					skipQuoted(c);
					end = position;
					continue;
				} else {
					position++;
				}
				if (!Character.isWhitespace(c)) {
					end = position;
				}
			}
			position = end;
		}

		/** Returns whether the line break at the position follows a backslash (optionally with a CR). */
		private boolean isContinuedLine() {
			int before = position - 1;
			if (before >= 0 && text.charAt(before) == '\r' && text.charAt(position) == '\n') {
				before--;
			}
			return before >= 0 && text.charAt(before) == '\\';
		}

		/** Scans a line, block or documentation comment. */
		private ETokenType scanComment() {
			if (at(1) == '*') {
				boolean documentation = at(2) == '*' && at(3) != '/';
				skipBlockComment();
				if (documentation) {
					return ETokenType.DOCUMENTATION_COMMENT;
				}
				return ETokenType.TRADITIONAL_COMMENT;
			}
			boolean documentation = at(2) == '/' && at(3) != '/';
			while (position < text.length()) {
				char c = text.charAt(position);
				if ((c == '\n' || c == '\r') && !(C_FAMILY.contains(language) && isContinuedLine())) {
					break;
				}
				position++;
			}
			if (documentation) {
				return ETokenType.DOCUMENTATION_COMMENT;
			}
			return ETokenType.END_OF_LINE_COMMENT;
		}

		/** Moves past the block comment starting at the position (to the end if unterminated). */
		private void skipBlockComment() {
			int end = text.indexOf("*/", position + 2);
			if (end < 0) {
				position = text.length();
			} else {
				position = end + 2;
			}
		}

		/**
		 * Scans a number: decimal, octal, hexadecimal or binary, with digit separators
		 * (<code>_</code>, and <code>'</code> in the C family), fraction, exponent and suffixes.
		 */
		private ETokenType scanNumber() {
			boolean floatingPoint = false;
			if (at(0) == '0' && (at(1) == 'x' || at(1) == 'X')) {
				position += 2;
				skipDigits(true);
				if (at(0) == '.') {
					floatingPoint = true;
					position++;
					skipDigits(true);
				}
				if (at(0) == 'p' || at(0) == 'P') {
					floatingPoint = true;
					skipExponent();
				}
			} else if (at(0) == '0' && (at(1) == 'b' || at(1) == 'B') && Character.isDigit(at(2))) {
				position += 2;
				skipDigits(false);
			} else {
				skipDigits(false);
				if (at(0) == '.' && at(1) != '.'
						&& !(Character.isJavaIdentifierStart(at(1)) && "eEfFdDlLmM".indexOf(at(1)) < 0)) {
					floatingPoint = true;
					position++;
					skipDigits(false);
				}
				if ((at(0) == 'e' || at(0) == 'E')
						&& (Character.isDigit(at(1)) || ((at(1) == '+' || at(1) == '-') && Character.isDigit(at(2))))) {
					floatingPoint = true;
					skipExponent();
				}
				int suffixStart = position;
				skipSuffix();
				String suffix = text.substring(suffixStart, position).toLowerCase(Locale.ROOT);
				if (!C_FAMILY.contains(language)
						&& (suffix.startsWith("f") || suffix.startsWith("d") || suffix.startsWith("m"))) {
					floatingPoint = true;
				}
				return literalType(floatingPoint);
			}
			skipSuffix();
			return literalType(floatingPoint);
		}

		/** Returns the type of an integer or floating point literal. */
		private ETokenType literalType(boolean floatingPoint) {
			if (floatingPoint) {
				return ETokenType.FLOATING_POINT_LITERAL;
			}
			return ETokenType.INTEGER_LITERAL;
		}

		/** Moves past digits (hexadecimal ones if asked) and digit separators. */
		private void skipDigits(boolean hex) {
			while (position < text.length()) {
				char c = text.charAt(position);
				boolean separator = c == '_' || (c == '\'' && C_FAMILY.contains(language) && isHexDigit(at(1)));
				if (!(hex ? isHexDigit(c) : Character.isDigit(c)) && !separator) {
					return;
				}
				position++;
			}
		}

		/** Returns whether c is a hexadecimal digit. */
		private static boolean isHexDigit(char c) {
			return Character.digit(c, 16) >= 0;
		}

		/** Moves past an exponent marker, its sign and its digits. */
		private void skipExponent() {
			position++;
			if (at(0) == '+' || at(0) == '-') {
				position++;
			}
			skipDigits(false);
		}

		/** Moves past a literal suffix such as <code>L</code>, <code>ul</code>, <code>f</code> or <code>_km</code>. */
		private void skipSuffix() {
			while (position < text.length() && Character.isJavaIdentifierPart(text.charAt(position))) {
				position++;
			}
		}

		/**
		 * Scans literals that start with a prefix: C/C++ encoding prefixes and raw strings, C#
		 * verbatim and interpolated strings, Objective-C <code>@</code> strings and keywords.
		 * Returns null (without moving) if no such literal starts here.
		 */
		private ETokenType scanPrefixedLiteral(char c) {
			if (C_FAMILY.contains(language)) {
				int prefixLength = cEncodingPrefixLength();
				if (prefixLength >= 0) {
					char quote = at(prefixLength);
					if (quote == '\'' || quote == '"') {
						if (at(prefixLength - 1) == 'R' && quote == '"' && language != ELanguage.C) {
							return scanRawString(prefixLength);
						}
						position += prefixLength;
						return scanQuoted(quote);
					}
				}
				if (c == '@' && isObjectiveC()) {
					return scanObjectiveCAt();
				}
			}
			if (language == ELanguage.CS) {
				if ((c == '@' && at(1) == '"') || ((c == '$' || c == '@') && (at(1) == '$' || at(1) == '@') && at(2) == '"')) {
					boolean interpolated = c == '$' || at(1) == '$';
					position = text.indexOf('"', position);
					skipCsString(true, interpolated);
					return ETokenType.STRING_LITERAL;
				}
				if (c == '$' && at(1) == '"') {
					position++;
					if (lookingAt("\"\"\"")) {
						return scanQuoted('"');
					}
					skipCsString(false, true);
					return ETokenType.STRING_LITERAL;
				}
				if (c == '@' && Character.isJavaIdentifierStart(at(1))) {
					position++;
					skipSuffix();
					return ETokenType.IDENTIFIER;
				}
			}
			return null;
		}

		/**
		 * Returns the length of a C/C++ string prefix (<code>L</code>, <code>u8</code>, <code>u</code>,
		 * <code>U</code>, each optionally followed by <code>R</code>, or just <code>R</code>)
		 * directly followed by a quote at the position, or -1 if there is none.
		 */
		private int cEncodingPrefixLength() {
			for (String prefix : new String[] { "u8R", "LR", "uR", "UR", "u8", "L", "u", "U", "R" }) {
				if (language == ELanguage.C && prefix.endsWith("R")) {
					continue;
				}
				if (lookingAt(prefix) && (at(prefix.length()) == '"' || (at(prefix.length()) == '\''
						&& !prefix.endsWith("R")))) {
					return prefix.length();
				}
			}
			return -1;
		}

		/** Scans a C++ raw string <code>R"delimiter( ... )delimiter"</code> whose quote follows the prefix. */
		private ETokenType scanRawString(int prefixLength) {
			int open = text.indexOf('(', position + prefixLength);
			int lineEnd = text.indexOf('\n', position);
			if (open < 0 || (lineEnd >= 0 && open > lineEnd)) {
				position += prefixLength;
				return scanQuoted('"');
			}
			String terminator = ")" + text.substring(position + prefixLength + 1, open) + "\"";
			int end = text.indexOf(terminator, open + 1);
			if (end < 0) {
				position = text.length();
			} else {
				position = end + terminator.length();
			}
			return ETokenType.STRING_LITERAL;
		}

		/**
		 * Scans what starts with <code>@</code> in Objective-C: a string literal, an
		 * <code>@</code>-keyword such as <code>@interface</code>, or the at operator.
		 */
		private ETokenType scanObjectiveCAt() {
			if (at(1) == '"') {
				position++;
				return scanQuoted('"');
			}
			int end = position + 1;
			while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
				end++;
			}
			ETokenType keyword = atKeywords.get(text.substring(position + 1, end));
			if (keyword == null) {
				position++;
				return ETokenType.AT_OPERATOR;
			}
			position = end;
			return keyword;
		}

		/**
		 * Moves past a C# verbatim (<code>""</code> escapes a quote, may span lines) or regular
		 * string starting at the quote at the position; in interpolated strings, quotes inside
		 * <code>{...}</code> holes belong to nested strings.
		 */
		private void skipCsString(boolean verbatim, boolean interpolated) {
			position++;
			int depth = 0;
			while (position < text.length()) {
				char c = text.charAt(position);
				if (depth > 0 && (c == '"' || c == '\'')) {
					skipQuoted(c);
					continue;
				}
				position++;
				if (interpolated && c == '{') {
					if (depth == 0 && at(0) == '{') {
						position++;
					} else {
						depth++;
					}
				} else if (interpolated && c == '}' && depth > 0) {
					depth--;
				} else if (depth == 0 && c == '\\' && !verbatim) {
					position = Math.min(position + 1, text.length());
				} else if (depth == 0 && c == '"') {
					if (!verbatim || at(0) != '"') {
						return;
					}
					position++;
				} else if (depth == 0 && !verbatim && c == '\n') {
					position--;
					return;
				}
			}
		}

		/** Scans an identifier, keyword or word operator. */
		private ETokenType scanWord() {
			int start = position;
			position++;
			skipSuffix();
			String word = text.substring(start, position);
			return keywords.getOrDefault(word, ETokenType.IDENTIFIER);
		}

		/**
		 * Scans a literal starting with the quote at the position: a string (or, in languages
		 * with character literals, a character literal for single quotes), Java text blocks and C#
		 * raw strings (<code>"""</code>), Xtend rich strings (<code>'''</code>) and JavaScript
		 * template literals.
		 */
		private ETokenType scanQuoted(char quote) {
			if (quote == '"' && lookingAt("\"\"\"") && (language == ELanguage.JAVA || language == ELanguage.CS)) {
				int quotes = 0;
				while (at(quotes) == '"') {
					quotes++;
				}
				String delimiter = "\"".repeat(quotes);
				int end;
				if (language == ELanguage.JAVA) {
					end = indexOfUnescaped(delimiter, position + quotes);
				} else {
					end = text.indexOf(delimiter, position + quotes);
				}
				position = end < 0 ? text.length() : end + quotes;
				return ETokenType.STRING_LITERAL;
			}
			if (quote == '\'' && lookingAt("'''") && language == ELanguage.XTEND) {
				int end = text.indexOf("'''", position + 3);
				position = end < 0 ? text.length() : end + 3;
				return ETokenType.STRING_LITERAL;
			}
			int start = position;
			skipQuoted(quote);
			if (quote != '\'' || language == ELanguage.JAVASCRIPT || language == ELanguage.XTEND
					|| (language == ELanguage.GOSU && text.codePointCount(start, position) > 3
							&& text.charAt(start + 1) != '\\')) {
				return ETokenType.STRING_LITERAL;
			}
			return ETokenType.CHARACTER_LITERAL;
		}

		/** Returns the index of the given delimiter at or after from that is not escaped by a backslash, or -1. */
		private int indexOfUnescaped(String delimiter, int from) {
			for (int i = from; i < text.length(); i++) {
				if (text.charAt(i) == '\\') {
					i++;
				} else if (text.startsWith(delimiter, i)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Moves past a quoted literal with backslash escapes starting at the quote at the
		 * position. Literals other than template literals end before an unescaped line break.
		 * Template literals include their <code>${...}</code> holes with nested literals.
		 */
		private void skipQuoted(char quote) {
			position++;
			while (position < text.length()) {
				char c = text.charAt(position);
				if (c == quote) {
					position++;
					return;
				}
				if ((c == '\n' || c == '\r') && quote != '`') {
					return;
				}
				if (c == '\\') {
					position = Math.min(position + 1, text.length() - 1);
					if (at(0) == '\r' && at(1) == '\n') {
						position++;
					}
				} else if (quote == '`' && c == '$' && at(1) == '{') {
					position += 2;
					skipTemplateHole();
					continue;
				}
				position++;
			}
		}

		/** Moves past the expression of a template literal hole up to and including its closing brace. */
		private void skipTemplateHole() {
			int depth = 1;
			while (position < text.length()) {
				char c = text.charAt(position);
				if (c == '"' || c == '\'' || c == '`') {
					skipQuoted(c);
					continue;
				}
				if (c == '/' && (at(1) == '/' || at(1) == '*')) {
					scanComment();
					continue;
				}
				position++;
				if (c == '{') {
					depth++;
				} else if (c == '}' && --depth == 0) {
					return;
				}
			}
		}

		/**
		 * Returns whether a slash at the position starts a regular expression, judged by the
		 * preceding token: after a value (identifier, literal, closing bracket, <code>this</code>,
		 * <code>super</code>, <code>++</code>, <code>--</code>) it is a division.
		 */
		private boolean regexAllowed() {
			if (lastSignificant == null) {
				return true;
			}
			ETokenType type = lastSignificant.getType();
			return !type.isIdentifier() && !type.isLiteral() && !VALUE_ENDS.contains(type);
		}

		/**
		 * Tries to move past a regular expression literal with its flags starting at the slash
		 * at the position. Returns false (without moving) if it does not end on the same line.
		 */
		private boolean scanRegex() {
			boolean inClass = false;
			for (int i = position + 1; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\n' || c == '\r') {
					return false;
				}
				if (c == '\\') {
					i++;
				} else if (c == '[') {
					inClass = true;
				} else if (c == ']') {
					inClass = false;
				} else if (c == '/' && !inClass) {
					position = i + 1;
					skipSuffix();
					return true;
				}
			}
			return false;
		}

		/**
		 * Scans the longest operator or delimiter of the language at the position; a character
		 * that starts none is an illegal character.
		 */
		private ETokenType scanOperator(char c) {
			for (int length = Math.min(4, text.length() - position); length > 0; length--) {
				String candidate = text.substring(position, position + length);
				ETokenType type = operators.get(candidate);
				if (type == ETokenType.SAFECALL_OPERATOR && Character.isDigit(at(2))) {
					continue;
				}
				if (type != null) {
					position += length;
					return type;
				}
			}
			position += Character.charCount(text.codePointAt(position));
			return ETokenType.ILLEGAL_CHARACTER;
		}
	}
}
