/*
 * For each statement or attribute, this check looks at several token ranges: the tokens after each
 * if, elif, while or for up to that keyword's top-level closing token, the tokens after a leading
 * return, and the whole entity. A range is reported when none of its top-level tokens is anything
 * but a parenthesis. That means its whole content sits inside parentheses, as in "while (x):".
 */
package eu.galriro.check.python;

import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.ELIF;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.FOR;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.IN;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Reports redundant parenthesis within if, while, for and return statements.
 * <p>
 * This check considers parentheses around tuples to be redundant.
 */
@ACheck(name = "Redundant parentheses check", description = "Reports redundant parenthesis within if, while, for and return statements.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class RedundantParenthesesCheck extends EntityTokenCheckBase {

	/** The message for findings. */
	private static final String FINDING_MESSAGE = "Redundant parentheses";

	/** The parenthesis types. */
	private static final EnumSet<ETokenType> PARENTHESES = EnumSet.of(LPAREN, RPAREN);

	/** The closing types for statements that are examined by this check. */
	private static final EnumMap<ETokenType, EnumSet<ETokenType>> CLOSING_TYPES = new EnumMap<>(
			ETokenType.class);

	static {
		EnumSet<ETokenType> colonClosingType = EnumSet.of(COLON);
		// IF also stops at ELSE, RBRACK and RBRACE, which bounds conditional expressions and
		// comprehension filters. For example, in "a if (c) else b" the range is "(c)", which is
		// reported.
		CLOSING_TYPES.put(IF, EnumSet.of(COLON, ELSE, RBRACK, RBRACE));
		CLOSING_TYPES.put(ELIF, colonClosingType);
		CLOSING_TYPES.put(WHILE, colonClosingType);
		// For FOR, the checked range is the loop target before IN, so "for (a, b) in pairs:" is
		// reported, because a parenthesised tuple counts as redundant.
		CLOSING_TYPES.put(FOR, EnumSet.of(IN));
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		// Every keyword position is handled, so a statement with several of these keywords gets
		// several checks. Each of the four types has an entry in CLOSING_TYPES.
		for (int index : TokenStreamUtils.findAll(tokens, EnumSet.of(IF, ELIF, WHILE, FOR))) {
			ETokenType type = tokens.get(index).getType();
			analyzeTokens(tokens, index, CLOSING_TYPES.get(type));
		}
		// For "return (x)", the sublist after RETURN is "(x)", which is reported.
		if (tokens.get(0).getType() == RETURN) {
			analyzeTokensForPossibleRedundantParenthesis(tokens.subList(1, tokens.size()));
		}
		checkForTopLevelRedundantParentheses(tokens);
	}

	/** Checks the entire entity for redundant top-level parentheses. */
	private void checkForTopLevelRedundantParentheses(List<IToken> tokens) throws CheckException {
		// The parenthesis opened at index 0 must close at the very last token. For "( a ) + ( b
		// )", the match is at index 2, not 6, so nothing is reported.
		if (tokens.get(0).getType() == LPAREN) {
			int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, 1, LPAREN, RPAREN);
			if (closingIndex != -1 && closingIndex == tokens.size() - 1) {
				createFinding(FINDING_MESSAGE, tokens.get(0), tokens.get(closingIndex));
			}
		}
	}

	/**
	 * Analyzes the sub sequence starting with <code>typeTokenOffset + 1</code> up
	 * to the first top-level occurrence of one of the closing types.
	 */
	private void analyzeTokens(List<IToken> tokens, int typeTokenOffset,
			EnumSet<ETokenType> closingTypes) throws CheckException {
		// The nesting lists make closing tokens inside brackets or braces be ignored, such as an
		// ELSE inside a list index.
		int endIndex = TokenStreamUtils.findFirstTopLevel(tokens, typeTokenOffset + 1, closingTypes,
				Arrays.asList(LPAREN, LBRACK, LBRACE), Arrays.asList(RPAREN, RBRACK, RBRACE));
		// The range excludes both the keyword and the closing token.
		analyzeTokensForPossibleRedundantParenthesis(tokens.subList(typeTokenOffset + 1, endIndex));
	}

	/**
	 * Analyzes the sequence for redundant parentheses. This check simply checks if
	 * there are any top level tokens which are not a parenthesis.
	 */
	private void analyzeTokensForPossibleRedundantParenthesis(List<IToken> tokens)
			throws CheckException {
		// The range is empty for a bare "return" or when the closing token follows the keyword at
		// once.
		if (tokens.isEmpty()) {
			return;
		}
		// iterator for the tokens
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 0, Arrays.asList(LPAREN),
				Arrays.asList(RPAREN));
		boolean foundTopLevelToken = false;
		while (iterator.hasNext()) {
			ETokenType type = iterator.next().getType();
			// Parentheses themselves never count as top-level content, so "((a))" is reported,
			// while "(a) and (b)" is not, because "and" is top level.
			if (iterator.isTopLevel() && (!PARENTHESES.contains(type))) {
				foundTopLevelToken = true;
			}
		}
		if (!foundTopLevelToken) {
			createFinding(FINDING_MESSAGE, tokens.get(0), CollectionUtils.getLast(tokens));
		}
	}

}
