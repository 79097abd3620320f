package eu.galriro.check.framework.shallowparser.languages.matlab;

import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.CATCH;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.ELSEIF;
import static eu.galriro.check.framework.scanner.ETokenType.END;
import static eu.galriro.check.framework.scanner.ETokenType.EOL;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.FOR;
import static eu.galriro.check.framework.scanner.ETokenType.FUNCTION;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.OTHERWISE;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SWITCH;
import static eu.galriro.check.framework.scanner.ETokenType.TRY;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser.EMatlabParserStates.IN_BLOCK;
import static eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser.EMatlabParserStates.IN_FUNCTION_WITHOUT_END;
import static eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser.EMatlabParserStates.IN_SWITCH;
import static eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser.EMatlabParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.EnumSet;
import java.util.Set;

/**
 * Shallow parser for MATLAB, working on the EOL tokens of the MATLAB scanner. METHOD function holds its body
 * statements as children up to its <code>end</code> (in files whose functions have no end, up to the next
 * function). The control statements (STATEMENT if, elseif, else, switch, case, otherwise, for, parfor, while,
 * try, catch) hold their bodies as children: an if ends before its elseif or else, which follow as siblings, and
 * the last part ends with the <code>end</code>; so do try and catch. The cases (STATEMENT case, otherwise) of a
 * switch are its children. Other statements (STATEMENT simple statement) end before the EOL, semicolon or comma
 * that ends them.
 */
public class MatlabShallowParser extends ShallowParserBase<MatlabShallowParser.EMatlabParserStates> {

	/** The states of the MATLAB parser. */
	public enum EMatlabParserStates {

		/** A whole file. */
		TOP_LEVEL,

		/** The body of a function without end, which ends before the next function. */
		IN_FUNCTION_WITHOUT_END,

		/** The cases of a switch statement. */
		IN_SWITCH,

		/** The body of a function or a control statement. */
		IN_BLOCK
	}

	/** Matches the tokens that end a statement or a header. */
	private static final ITokenMatcher STATEMENT_END = ITokenMatcher.anyOfType(EOL, SEMICOLON, COMMA);

	/** The tokens that end a body and start no statement. */
	private static final Set<ETokenType> BODY_ENDS = EnumSet.of(END, ELSE, ELSEIF, CASE, OTHERWISE, CATCH);

	/**
	 * Resolves the name of a function from its header <code>function [out =] name[(parameters)]</code>: the
	 * identifier after the top-level <code>=</code>, else the one after <code>function</code>.
	 */
	private static final INameResolver FUNCTION_NAME = (tokens, start, end) -> {
		int depth = 0;
		for (int i = start; i < end - 1; i++) {
			ETokenType type = tokens.get(i).getType();
			depth += STANDARD_OPENING_TOKEN_TYPES.contains(type) ? 1 : 0;
			depth -= STANDARD_CLOSING_TOKEN_TYPES.contains(type) ? 1 : 0;
			if (depth == 0 && type == EQ) {
				return tokens.get(i + 1).getText();
			}
		}
		return tokens.get(start + 1).getText();
	};

	/** Constructor. */
	public MatlabShallowParser() {
		super(EMatlabParserStates.class, TOP_LEVEL);
		EMatlabParserStates[] all = EMatlabParserStates.values();
		inState(all).sequence(EnumSet.of(EOL, SEMICOLON, COMMA));

		RecognizerBase<EMatlabParserStates> function = inState(TOP_LEVEL, IN_BLOCK).sequence(FUNCTION)
				.skipBeforeWithNesting(EOL, STANDARD_OPENING_TOKEN_TYPES, STANDARD_CLOSING_TOKEN_TYPES)
				.createNode(METHOD, "function", FUNCTION_NAME);
		function.parseUntil(IN_BLOCK).sequence(END).endNode();
		function.parseUntil(IN_FUNCTION_WITHOUT_END).endNode();

		RecognizerBase<EMatlabParserStates> ifBody = startBlock(inState(all), IF);
		ifBody.sequence(END).endNode();
		RecognizerBase<EMatlabParserStates> lastPart = createRecognizer(start -> {
			startBlock(start, ELSEIF).sequence(END).endNode();
			return startBlock(start, ELSE).sequence(END).endNode();
		});
		ifBody.sequenceBefore(EnumSet.of(ELSEIF, ELSE)).endNode()
				.repeatedSubRecognizer(createRecognizer(start -> startBlock(start, ELSEIF)
						.sequenceBefore(EnumSet.of(ELSEIF, ELSE)).endNode()))
				.subRecognizer(lastPart);

		RecognizerBase<EMatlabParserStates> tryBody = startBlock(inState(all), TRY);
		tryBody.sequence(END).endNode();
		tryBody.sequenceBefore(CATCH).endNode()
				.subRecognizer(createRecognizer(start -> startBlock(start, CATCH).sequence(END).endNode()));

		startBlock(inState(all), EnumSet.of(FOR, WHILE)).sequence(END).endNode();
		startBlock(inState(all), "parfor").sequence(END).endNode();
		inState(all).sequence(SWITCH).createNode(STATEMENT, INameResolver.firstMatchedTokenText())
				.skipBeforeWithNesting(STATEMENT_END, STANDARD_OPENING_TOKEN_TYPES, STANDARD_CLOSING_TOKEN_TYPES)
				.parseUntil(IN_SWITCH).sequence(END).endNode();
		startBlock(inState(IN_SWITCH), EnumSet.of(CASE, OTHERWISE)).endNode();

		createSimpleStatementRule(BODY_ENDS, TOP_LEVEL, IN_BLOCK);
		Set<ETokenType> functionBodyEnds = EnumSet.copyOf(BODY_ENDS);
		functionBodyEnds.add(FUNCTION);
		createSimpleStatementRule(functionBodyEnds, IN_FUNCTION_WITHOUT_END);
	}

	/**
	 * Appends to the given step a control statement starting with the given keyword (a token type, set of types
	 * or text): its header up to the end of the statement, then its body parsed in {@link EMatlabParserStates#IN_BLOCK}.
	 * Returns the step after the body.
	 */
	private static RecognizerBase<EMatlabParserStates> startBlock(RecognizerBase<EMatlabParserStates> step,
			Object keyword) {
		return step.sequence(keyword).createNode(STATEMENT, INameResolver.firstMatchedTokenText())
				.skipBeforeWithNesting(STATEMENT_END, STANDARD_OPENING_TOKEN_TYPES, STANDARD_CLOSING_TOKEN_TYPES)
				.parseUntil(IN_BLOCK);
	}

	/**
	 * Creates the rule for simple statements in the given states: they start with any token but a separator and
	 * the given ones.
	 */
	private void createSimpleStatementRule(Set<ETokenType> excludedStarts, EMatlabParserStates... states) {
		inState(states).sequenceBefore((ITokenMatcher) token -> !excludedStarts.contains(token.getType())
				&& !STATEMENT_END.matches(token))
				.createNode(STATEMENT, "simple statement", INameResolver.ofIndex(0))
				.skipBeforeWithNesting(STATEMENT_END, STANDARD_OPENING_TOKEN_TYPES, STANDARD_CLOSING_TOKEN_TYPES)
				.endNode();
	}
}
