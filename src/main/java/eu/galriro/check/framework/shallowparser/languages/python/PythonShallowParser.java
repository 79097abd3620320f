package eu.galriro.check.framework.shallowparser.languages.python;

import static eu.galriro.check.framework.scanner.ETokenType.AT_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.DEDENT;
import static eu.galriro.check.framework.scanner.ETokenType.DEF;
import static eu.galriro.check.framework.scanner.ETokenType.EOL;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.FROM;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPORT;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumSet;
import java.util.Set;

/**
 * Shallow parser for Python, working on the EOL and DEDENT tokens of the Python scanner. TYPE class
 * and METHOD function (method within a class) hold their body statements as children; so do the
 * compound statements (STATEMENT if, elif, else, for, while, try, except, finally, with, ...),
 * whose start tokens end with the header's colon. A body on the header's line is one child
 * statement. Other lines are META import or decorator, ATTRIBUTE attribute (an assignment in a
 * class body) or STATEMENT simple statement, each ending before the line's EOL.
 */
public class PythonShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** The first words of compound statements other than class and def. */
	private static final Set<String> COMPOUND_STATEMENT_WORDS = Set.of("if", "elif", "else", "for", "while", "try",
			"except", "finally", "with", "async", "match", "case");

	/** Matches the tokens that end a header or a simple statement. */
	private static final ITokenMatcher HEADER_END = ITokenMatcher.anyOfType(COLON, EOL);

	/** Matches any token that can start a statement. */
	private static final ITokenMatcher STATEMENT_START = token -> !EnumSet.of(EOL, DEDENT, SEMICOLON)
			.contains(token.getType());

	/** Constructor. */
	public PythonShallowParser() {
		super(EGenericParserStates.class, TOP_LEVEL);
		EGenericParserStates[] all = EGenericParserStates.values();
		inState(all).sequence(EnumSet.of(EOL, SEMICOLON));
		inState(TOP_LEVEL).sequence(DEDENT);
		inState(all).sequence(AT_OPERATOR).markStart().sequence(IDENTIFIER)
				.createNode(META, "decorator", INameResolver.firstMatchedTokenText()).skipBefore(EOL).endNode();
		inState(all).sequence(EnumSet.of(IMPORT, FROM)).createNode(META, "import", INameResolver.ofIndex(1))
				.skipBefore(EOL).endNode();
		appendBody(inState(all).sequence(CLASS, IDENTIFIER).createNode(TYPE, "class", INameResolver.ofIndex(1)),
				IN_TYPE);
		appendBody(inState(IN_TYPE).optional("async").sequence(DEF, IDENTIFIER).createNode(METHOD, "method",
				INameResolver.previousTokenText()), IN_METHOD);
		appendBody(inState(TOP_LEVEL, IN_METHOD).optional("async").sequence(DEF, IDENTIFIER).createNode(METHOD,
				"function", INameResolver.previousTokenText()), IN_METHOD);
		appendBody(inState(all).sequence((ITokenMatcher) token -> COMPOUND_STATEMENT_WORDS.contains(token.getText()))
				.createNode(STATEMENT, INameResolver.firstMatchedTokenText()), IN_METHOD);
		inState(IN_TYPE).sequence(IDENTIFIER).sequenceBefore(EnumSet.of(EQ, COLON))
				.createNode(ATTRIBUTE, "attribute", INameResolver.firstMatchedTokenText())
				.skipBefore(EOL, SEMICOLON, DEDENT).endNode();
		inState(all).sequence(STATEMENT_START).createNode(STATEMENT, "simple statement",
				INameResolver.firstMatchedTokenText()).skipBefore(EOL, SEMICOLON, DEDENT).endNode();
	}

	/**
	 * Completes a header rule: the rest of the header up to its colon (the last start token), then
	 * an indented block parsed in the given state up to its DEDENT, or one statement on the same
	 * line.
	 */
	private static void appendBody(RecognizerBase<EGenericParserStates> header, EGenericParserStates bodyState) {
		RecognizerBase<EGenericParserStates> afterColon = header.skipBeforeWithNesting(HEADER_END,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES)
				.sequence(COLON);
		afterColon.sequenceBefore(EOL).parseUntil(bodyState).sequence(DEDENT).endNode();
		afterColon.parseOnce(bodyState).endNode();
	}
}
