package eu.galriro.check.framework.shallowparser.languages.javascript;

import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.COMP;
import static eu.galriro.check.framework.scanner.ETokenType.DEFAULT;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE_ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.EOL;
import static eu.galriro.check.framework.scanner.ETokenType.EXPORT;
import static eu.galriro.check.framework.scanner.ETokenType.FUNCTION;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MINUSMINUS;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NOT;
import static eu.galriro.check.framework.scanner.ETokenType.PLUSPLUS;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SAFECALL_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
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
import java.util.Set;

/**
 * Shallow parser for JavaScript. A file is parsed like a function body: METHOD function
 * (declarations), TYPE class with METHOD method and ATTRIBUTE attribute members, the C control
 * statements and STATEMENT simple statement. Function expressions and arrow functions with a
 * block body within statements are METHOD anonymous function and lambda children of the
 * statement, which thus has start tokens (up to the body) and end tokens (after it). Semicolons
 * are optional: a statement also ends before a token on a new line (outside of its brackets)
 * unless an operator or the like joins the two lines. Labels are skipped.
 */
public class JavaScriptShallowParser extends CStyleShallowParserBase {

	/** Token types that join a line with the next one when they end it. */
	private static final EnumSet<ETokenType> JOINING_LINE_ENDS = EnumSet.of(DOT, SAFECALL_OPERATOR, COMMA, LPAREN,
			LBRACK, LBRACE, QUESTION, COLON);

	/** Token types that join a line with the previous one when they start it. */
	private static final EnumSet<ETokenType> JOINING_LINE_STARTS = EnumSet.of(DOT, SAFECALL_OPERATOR, COMMA, LPAREN,
			LBRACK, QUESTION, COLON);

	/** Operators that do not join lines (prefix or postfix operators). */
	private static final EnumSet<ETokenType> NON_JOINING_OPERATORS = EnumSet.of(PLUSPLUS, MINUSMINUS, NOT, COMP);

	/** The tokens of the parsed file before which a statement ends because of a line break. */
	private final Set<IToken> lineBreakStatementStarts = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Constructor. */
	public JavaScriptShallowParser() {
		RecognizerBase<EGenericParserStates> functionBodies = createRecognizer(start -> start);
		functionBodies.sequence((ITokenMatcher) token -> token.getType() == FUNCTION
				&& !lineBreakStatementStarts.contains(token)).createNode(METHOD, "anonymous function").optional(MULT).optional(IDENTIFIER)
				.skipNested(LPAREN, RPAREN).sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		functionBodies.sequence(DOUBLE_ARROW, LBRACE).createNode(METHOD, "lambda").parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();

		inState(IN_METHOD).optional(EXPORT).optional(DEFAULT).optional("async").sequence(FUNCTION).optional(MULT)
				.sequence(IDENTIFIER).createNode(METHOD, "function", previousTokenText()).skipNested(LPAREN, RPAREN)
				.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		inState(IN_METHOD).optional(EXPORT).optional(DEFAULT).markStart().sequence(CLASS, IDENTIFIER)
				.createNode(TYPE, "class", secondMatchedTokenText()).skipBefore(LBRACE).sequence(LBRACE)
				.parseUntil(IN_TYPE).sequence(RBRACE).endNode();
		RecognizerBase<EGenericParserStates> modifier = createRecognizer(
				start -> start.sequence((ITokenMatcher) token -> token.getType() == STATIC || token.getType() == MULT
						|| Set.of("async", "get", "set").contains(token.getText())).sequenceBefore(
								(ITokenMatcher) token -> token.getType() != LPAREN));
		inState(IN_TYPE).repeatedSubRecognizer(modifier).sequence(IDENTIFIER).sequenceBefore(LPAREN)
				.createNode(METHOD, "method", previousTokenText()).skipNested(LPAREN, RPAREN).sequence(LBRACE)
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		inState(IN_TYPE).sequence(SEMICOLON);
		inState(IN_METHOD).sequence(EOL);
		inState(IN_METHOD).sequence(IDENTIFIER, COLON);
		finishStatement(inState(IN_TYPE).repeatedSubRecognizer(modifier).markStart().createNode(ATTRIBUTE, "attribute",
				firstMatchedTokenText()), functionBodies);

		createControlStatementRules(functionBodies);
		finishStatement(inState(IN_METHOD).createNode(STATEMENT, "simple statement", firstMatchedTokenText()),
				functionBodies);
	}

	/**
	 * Completes a statement rule: the tokens up to a semicolon (included), a closing brace, a line
	 * break that ends the statement (see class comment) or the end of the file.
	 */
	private void finishStatement(RecognizerBase<EGenericParserStates> start,
			RecognizerBase<EGenericParserStates> functionBodies) {
		ITokenMatcher end = token -> token.getType() == SEMICOLON || token.getType() == RBRACE
				|| token.getType() == EOL || lineBreakStatementStarts.contains(token);
		start.skipWith(JavaScriptShallowParser::skipFirstToken)
				.skipBeforeWithNesting(end, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, functionBodies)
				.optional(SEMICOLON).endNode();
	}

	/**
	 * Returns the index after the first token of a statement, or the index itself for an opening
	 * bracket (whose nesting the next step follows), or -1 for a token that starts no statement.
	 */
	private static int skipFirstToken(List<IToken> tokens, int index) {
		ETokenType type = tokens.get(index).getType();
		if (type == SEMICOLON || TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)) {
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
	 * A JavaScript file is a sequence of statements, so it is parsed like a function body. An empty
	 * EOL token is appended to the tokens, before which a statement at the end of the file ends.
	 */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException {
		lineBreakStatementStarts.clear();
		for (int i = 1; i < tokens.size(); i++) {
			if (startsStatementOnNewLine(tokens.get(i - 1), tokens.get(i))) {
				lineBreakStatementStarts.add(tokens.get(i));
			}
		}
		if (tokens.isEmpty()) {
			return parseFragment(tokens);
		}
		List<IToken> terminatedTokens = new ArrayList<>(tokens);
		IToken last = tokens.getLast();
		terminatedTokens.add(
				last.newToken(EOL, last.getEndOffset() + 1, last.getEndLineNumber(), "", last.getOriginId()));
		return parseFragment(terminatedTokens);
	}

	/** Returns whether the token starts a new line that the previous token's line does not continue into. */
	private static boolean startsStatementOnNewLine(IToken previous, IToken token) {
		return token.getLineNumber() > previous.getEndLineNumber() && !joins(previous.getType(), JOINING_LINE_ENDS)
				&& !joins(token.getType(), JOINING_LINE_STARTS);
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
		return EnumSet.of(CLASS);
	}
}
