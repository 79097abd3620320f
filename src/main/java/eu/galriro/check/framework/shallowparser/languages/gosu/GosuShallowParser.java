package eu.galriro.check.framework.shallowparser.languages.gosu;

import static eu.galriro.check.framework.scanner.ETokenType.ABSTRACT;
import static eu.galriro.check.framework.scanner.ETokenType.ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.AT_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.BACKSLASH;
import static eu.galriro.check.framework.scanner.ETokenType.BREAK;
import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.CATCH;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.COMP;
import static eu.galriro.check.framework.scanner.ETokenType.CONSTRUCT;
import static eu.galriro.check.framework.scanner.ETokenType.CONTINUE;
import static eu.galriro.check.framework.scanner.ETokenType.DEFAULT;
import static eu.galriro.check.framework.scanner.ETokenType.DO;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.ENHANCEMENT;
import static eu.galriro.check.framework.scanner.ETokenType.ENUM;
import static eu.galriro.check.framework.scanner.ETokenType.EOL;
import static eu.galriro.check.framework.scanner.ETokenType.FINAL;
import static eu.galriro.check.framework.scanner.ETokenType.FINALLY;
import static eu.galriro.check.framework.scanner.ETokenType.FOR;
import static eu.galriro.check.framework.scanner.ETokenType.FUNCTION;
import static eu.galriro.check.framework.scanner.ETokenType.GET;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.INTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.INTERNAL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MINUSMINUS;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NOT;
import static eu.galriro.check.framework.scanner.ETokenType.OVERRIDE;
import static eu.galriro.check.framework.scanner.ETokenType.PACKAGE;
import static eu.galriro.check.framework.scanner.ETokenType.PLUSPLUS;
import static eu.galriro.check.framework.scanner.ETokenType.PRIVATE;
import static eu.galriro.check.framework.scanner.ETokenType.PROPERTY;
import static eu.galriro.check.framework.scanner.ETokenType.PROTECTED;
import static eu.galriro.check.framework.scanner.ETokenType.PUBLIC;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SAFECALL_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SET;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;
import static eu.galriro.check.framework.scanner.ETokenType.SWITCH;
import static eu.galriro.check.framework.scanner.ETokenType.THIS;
import static eu.galriro.check.framework.scanner.ETokenType.THROW;
import static eu.galriro.check.framework.scanner.ETokenType.TRANSIENT;
import static eu.galriro.check.framework.scanner.ETokenType.TRY;
import static eu.galriro.check.framework.scanner.ETokenType.USES;
import static eu.galriro.check.framework.scanner.ETokenType.USING;
import static eu.galriro.check.framework.scanner.ETokenType.VAR;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shallow parser for Gosu. It produces META entities for <code>package</code>, <code>uses</code> and
 * annotations (named without "@", siblings before the annotated entity), TYPE
 * entities for classes, interfaces, enums and enhancements, METHOD entities for functions, constructors
 * (named <code>construct</code>), property accessors (subtype <code>property</code>, named <code>get</code> or
 * <code>set</code>) and lambdas (<code>\ a -&gt; ...</code>, children of the statement or attribute they occur
 * in), ATTRIBUTE entities for the variables of a type (<code>global variable</code>) and STATEMENT entities
 * for local variables, simple statements, <code>using</code> and the C control statements. Other members of a type (e.g.
 * <code>delegate</code>) are simple statements.
 * <p>
 * Semicolons are optional: a statement also ends before a token on a new line (outside of its brackets)
 * unless an operator or the like joins the two lines, and before a statement keyword that follows a
 * complete operand on the same line (as <code>return</code> after <code>f(x)</code>). A file is parsed like a
 * function body, in which types and members may occur, too.
 */
public class GosuShallowParser extends CStyleShallowParserBase {

	/** The modifier keywords. */
	private static final EnumSet<ETokenType> MODIFIERS = EnumSet.of(PUBLIC, PROTECTED, PRIVATE, INTERNAL, STATIC,
			ABSTRACT, FINAL, OVERRIDE, TRANSIENT);

	/** Token types that join a line with the next one when they end it (besides operators). */
	private static final EnumSet<ETokenType> JOINING_LINE_ENDS = EnumSet.of(DOT, SAFECALL_OPERATOR, COMMA, LPAREN,
			LBRACK, LBRACE, QUESTION, COLON);

	/** Token types that join a line with the previous one when they start it (besides operators). */
	private static final EnumSet<ETokenType> JOINING_LINE_STARTS = EnumSet.of(DOT, SAFECALL_OPERATOR, COMMA,
			QUESTION, COLON);

	/** Operators that do not join lines (prefix or postfix operators, and the end of type arguments). */
	private static final EnumSet<ETokenType> NON_JOINING_OPERATORS = EnumSet.of(PLUSPLUS, MINUSMINUS, NOT, COMP, GT);

	/** Token types that end an operand, before which a statement keyword starts a new statement. */
	private static final EnumSet<ETokenType> OPERAND_ENDS = EnumSet.of(IDENTIFIER, RPAREN, RBRACK, THIS);

	/** The keywords that start a statement. */
	private static final EnumSet<ETokenType> STATEMENT_KEYWORDS = EnumSet.of(RETURN, VAR, IF, ELSE, FOR, WHILE, DO,
			SWITCH, TRY, THROW, BREAK, CONTINUE, USING);

	/** The keywords that start no simple statement. */
	private static final EnumSet<ETokenType> NO_SIMPLE_STATEMENT_STARTS = EnumSet.of(PACKAGE, USES, CLASS, INTERFACE,
			ENUM, ENHANCEMENT, FUNCTION, PROPERTY, CONSTRUCT, ELSE, CATCH, FINALLY, CASE, DEFAULT);

	/** The tokens of the parsed code before which a statement ends (see class comment). */
	private final Set<IToken> statementStarts = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Matches the tokens before which a statement ends. */
	private final ITokenMatcher statementEnd = token -> token.getType() == SEMICOLON || token.getType() == RBRACE
			|| token.getType() == EOL || statementStarts.contains(token);

	/** Matches the tokens before which the expression body of a lambda ends. */
	private final ITokenMatcher expressionEnd = token -> statementEnd.matches(token) || token.getType() == COMMA
			|| token.getType() == RPAREN || token.getType() == RBRACK;

	/** Constructor. */
	public GosuShallowParser() {
		RecognizerBase<EGenericParserStates> lambda = createRecognizer(start -> start);
		RecognizerBase<EGenericParserStates> lambdaHead = lambda.sequence(BACKSLASH).skipAfter(ARROW);
		lambdaHead.sequence(LBRACE).createNode(METHOD, "lambda").parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		// the simple statement of an expression body is a sub rule of its own, as a rule has one node
		lambdaHead.createNode(METHOD, "lambda").subRecognizer(createRecognizer(start -> finishStatement(
				start.createNode(STATEMENT, "simple statement", firstMatchedTokenText()), expressionEnd, lambda,
				false))).endNode();

		inAnyState().sequence(EOL);
		createDeclarationRules(lambda);
		inState(IN_METHOD).sequence(IDENTIFIER, COLON);
		finishStatement(inState(IN_METHOD).repeatedSubRecognizer(createModifierRecognizer()).sequence(VAR)
				.markStart().sequenceBefore(IDENTIFIER).createNode(STATEMENT, "local variable", firstMatchedTokenText()),
				statementEnd, lambda, true);
		appendBody(withCondition(inState(IN_METHOD).sequence(USING).createNode(STATEMENT, "using"), lambda),
				RecognizerBase::endNode);
		createControlStatementRules(lambda);
		inState(IN_TYPE).sequence(SEMICOLON).createNode(STATEMENT, "empty statement").endNode();
		finishStatement(inState(IN_METHOD, IN_TYPE).sequenceBefore(
				(ITokenMatcher) token -> !NO_SIMPLE_STATEMENT_STARTS.contains(token.getType()))
				.createNode(STATEMENT, "simple statement", firstMatchedTokenText()), statementEnd, lambda, true);
	}

	/** Creates the recognizer for one modifier. */
	private RecognizerBase<EGenericParserStates> createModifierRecognizer() {
		return createRecognizer(start -> start.sequence(MODIFIERS));
	}

	/**
	 * Creates the rules for package and uses, types, functions, constructors, properties and the variables
	 * of types. All of them may also occur where statements do, as at the top level of a program.
	 */
	private void createDeclarationRules(RecognizerBase<EGenericParserStates> lambda) {
		for (ETokenType keyword : List.of(PACKAGE, USES)) {
			inState(IN_METHOD).sequence(keyword).markStart().skipWith(GosuShallowParser::skipQualifiedName)
					.createNode(META, keyword.name().toLowerCase(Locale.ROOT), CONCATENATED_MATCHED_TOKENS)
					.optional(SEMICOLON).endNode();
		}
		inState(IN_TYPE, IN_METHOD).sequence(AT_OPERATOR).markStart().skipWith(GosuShallowParser::skipQualifiedName)
				.createNode(META, "annotation", CONCATENATED_MATCHED_TOKENS).skipNested(LPAREN, RPAREN).endNode();
		RecognizerBase<EGenericParserStates> modifier = createModifierRecognizer();
		RecognizerBase<EGenericParserStates> declarationStart = inState(IN_TYPE, IN_METHOD)
				.repeatedSubRecognizer(modifier).markStart();
		declarationStart.sequence(EnumSet.of(CLASS, INTERFACE, ENUM, ENHANCEMENT), IDENTIFIER)
				.createNode(TYPE, firstMatchedTokenText(), previousTokenText()).skipBefore(LBRACE).sequence(LBRACE)
				.parseUntil(IN_TYPE).sequence(RBRACE).endNode();
		finishMethod(declarationStart.sequence(FUNCTION, IDENTIFIER).createNode(METHOD, "function",
				previousTokenText()));
		finishMethod(declarationStart.sequence(CONSTRUCT).createNode(METHOD, "constructor", firstMatchedTokenText()));
		finishMethod(declarationStart.sequence(PROPERTY).markStart().sequence(EnumSet.of(GET, SET), IDENTIFIER)
				.createNode(METHOD, "property", firstMatchedTokenText()));
		finishStatement(inState(IN_TYPE).repeatedSubRecognizer(modifier).sequence(VAR).markStart()
				.sequenceBefore(IDENTIFIER).createNode(ATTRIBUTE, "global variable", firstMatchedTokenText()), statementEnd,
				lambda, true);
	}

	/**
	 * Completes a function, constructor or property rule: the header (parameters, return type) up to a body
	 * in braces or, for an abstract or interface member, to the end of the statement.
	 */
	private void finishMethod(RecognizerBase<EGenericParserStates> methodHead) {
		RecognizerBase<EGenericParserStates> afterHeader = methodHead.skipBeforeWithNesting(
				(ITokenMatcher) token -> token.getType() == LBRACE || statementEnd.matches(token), LPAREN, RPAREN);
		afterHeader.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		afterHeader.optional(SEMICOLON).endNode();
	}

	/**
	 * Completes a statement rule: its first token (an opening bracket is left to the next step), the tokens
	 * before the given end outside of brackets (with lambdas as children) and, if requested, a semicolon.
	 * Returns the last step; the node is ended if a semicolon is requested.
	 */
	private static RecognizerBase<EGenericParserStates> finishStatement(RecognizerBase<EGenericParserStates> start,
			ITokenMatcher end, RecognizerBase<EGenericParserStates> lambda, boolean withSemicolon) {
		RecognizerBase<EGenericParserStates> last = start.skipWith(GosuShallowParser::skipFirstToken)
				.skipBeforeWithNesting(end, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, lambda);
		if (withSemicolon) {
			return last.optional(SEMICOLON).endNode();
		}
		return last.endNode();
	}

	/**
	 * Returns the index after the (possibly qualified) name starting at the given index, as
	 * <code>java.util.*</code>, or -1 if there is none.
	 */
	private static int skipQualifiedName(List<IToken> tokens, int index) {
		if (index >= tokens.size() || tokens.get(index).getType() != IDENTIFIER) {
			return -1;
		}
		int current = index + 1;
		while (current + 1 < tokens.size() && tokens.get(current).getType() == DOT
				&& EnumSet.of(IDENTIFIER, MULT).contains(tokens.get(current + 1).getType())) {
			current += 2;
		}
		return current;
	}

	/**
	 * Returns the index after the first token of a statement, or the index itself for an opening bracket
	 * (whose nesting the next step follows), or -1 for a token that starts no statement.
	 */
	private static int skipFirstToken(List<IToken> tokens, int index) {
		if (index >= tokens.size()) {
			return index;
		}
		ETokenType type = tokens.get(index).getType();
		if (type == SEMICOLON || type == EOL || TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)) {
			return -1;
		}
		if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)) {
			return index;
		}
		return index + 1;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The file is parsed like a fragment (see {@link #parseFragment(List)}).
	 */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException {
		return parseFragment(tokens);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Before parsing, the tokens that start a statement are found, and an empty EOL token is appended, before
	 * which a statement at the end ends.
	 */
	@Override
	public List<ShallowEntity> parseFragment(List<IToken> tokens) throws ShallowParserException {
		statementStarts.clear();
		for (int i = 1; i < tokens.size(); i++) {
			if (startsStatement(tokens.get(i - 1), tokens.get(i))) {
				statementStarts.add(tokens.get(i));
			}
		}
		if (tokens.isEmpty()) {
			return super.parseFragment(tokens);
		}
		List<IToken> terminatedTokens = new ArrayList<>(tokens);
		IToken last = tokens.getLast();
		terminatedTokens.add(
				last.newToken(EOL, last.getEndOffset() + 1, last.getEndLineNumber(), "", last.getOriginId()));
		return super.parseFragment(terminatedTokens);
	}

	/**
	 * Returns whether the token starts a statement after the previous one: on a new line that the previous
	 * token's line does not continue into, or as a statement keyword after an operand on the same line.
	 */
	private static boolean startsStatement(IToken previous, IToken token) {
		if (token.getLineNumber() > previous.getEndLineNumber()) {
			return !joins(previous.getType(), JOINING_LINE_ENDS) && !joins(token.getType(), JOINING_LINE_STARTS);
		}
		return STATEMENT_KEYWORDS.contains(token.getType())
				&& (OPERAND_ENDS.contains(previous.getType()) || previous.getType().isLiteral());
	}

	/** Returns whether the token type is one of the given joining types or a joining operator. */
	private static boolean joins(ETokenType type, EnumSet<ETokenType> joiningTypes) {
		return joiningTypes.contains(type) || type.isOperator() && !NON_JOINING_OPERATORS.contains(type);
	}

	/** {@inheritDoc} */
	@Override
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return currentState.sequence(IDENTIFIER);
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getTypeKeywords() {
		return EnumSet.of(CLASS, INTERFACE, ENUM, ENHANCEMENT);
	}
}
