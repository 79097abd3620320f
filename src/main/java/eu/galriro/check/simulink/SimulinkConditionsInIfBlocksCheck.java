/*
 * Checks that the conditions of Simulink If blocks are simple. execute scans each IfExpression as
 * MATLAB tokens and splits it at top-level logical operators. It then verifies that every part is
 * a literal or identifier or a parenthesised comparison, reporting the first invalid part. Only
 * when all parts are valid and there are more than two does it require one operator type
 * throughout and all parts to be plain inputs. Every finding goes to the block with the shared
 * recommended action.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements na_0003.
 */
@Check(name = "Conditions in if blocks", description = "Implements MAAB na_0003.\n\n"
		+ "Logical conditions can be expressed in an If-Condition block instead of building it from logical"
		+ " operation blocks. If an If-Condition Block is used, its condition should be simple. It should contain "
		+ "max. two primary expressions (input, constant, constant parameter, or an expression in parentheses such "
		+ "as `(a<b)`).\n\nIf the condition contains more than two primary expressions, they should be separated "
		+ "by the same logical operators.\n\n" + "Acceptable conditions:\n```matlab\n" + "a\n" + "~a\n" + "(a < b)\n"
		+ "(a < b) && (c <= d)\n" + "a && b && c\n```\n\n" + "\nFor further description (copyrighted), "
		+ "please visit the [MAAB website](https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
		+ "na_0003simplelogicalexpressionsinifconditionblock.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.NA_0003)
public class SimulinkConditionsInIfBlocksCheck extends CheckImplementationBase {

	/**
	 * Tokens at which the condition is split; because LPAREN and RPAREN are passed as nesting
	 * delimiters, operators inside parentheses stay within their part.
	 */
	private static final EnumSet<ETokenType> LOGICAL_OPERATORS = EnumSet.of(ETokenType.AND, ETokenType.OR,
			ETokenType.COMP, ETokenType.XOR, ETokenType.ANDAND, ETokenType.OROR);
	/**
	 * Operators allowed between the two operands of a parenthesised primary expression, such as
	 * the LT in (a < b).
	 */
	private static final TokenPattern COMPARISON_OPERATORS = new TokenPattern()
			.alternative(ETokenType.LT, ETokenType.LTEQ, ETokenType.GT, ETokenType.GTEQ, ETokenType.EQEQ,
					ETokenType.NOTEQ, ETokenType.AND, ETokenType.OR, ETokenType.COMP);
	/**
	 * One literal or identifier, optionally preceded by a single COMP token.
	 */
	private static final TokenPattern LITERAL_OR_IDENTIFIER = new TokenPattern().optional(ETokenType.COMP)
			.alternative(ETokenType.ETokenClass.LITERAL, ETokenType.ETokenClass.IDENTIFIER);
	/**
	 * Exactly LPAREN, operand, operator, operand, RPAREN, as in (a < b); it is applied with
	 * matchAtStartOf, so tokens after the RPAREN are not examined.
	 */
	private static final TokenPattern PARENTHESIS_PRIMARY_EXPRESSION = new TokenPattern()
			.sequence(ETokenType.LPAREN, LITERAL_OR_IDENTIFIER, COMPARISON_OPERATORS, LITERAL_OR_IDENTIFIER,
					ETokenType.RPAREN)
			.group(0);
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Consider simplifying the condition by extracting part of it to an input");

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!block.getType().equals("If")) {
				continue;
			}
			String ifExpression = block.getParameter("IfExpression");
			// Blocks without an IfExpression parameter are skipped.
			if (ifExpression == null) {
				continue;
			}

			List<IToken> tokens = ScannerUtils.getTokens(ifExpression, ELanguage.MATLAB);
			// Trailing EOL tokens are removed so the token count ends at the last operand, which
			// the index arithmetic in checkWhetherAllOperatorTypesAreEqual relies on.
			tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.EOL);
			// Integer.MAX_VALUE puts no limit on the number of parts; for example, a OP b OP c
			// gives the parts [a], [b] and [c].
			List<List<IToken>> subExpressions = TokenStreamUtils.splitWithNesting(tokens, LOGICAL_OPERATORS,
					Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN),
					Integer.MAX_VALUE);
			// The primary-expression check runs first and has already reported any invalid part.
			// With one or two valid parts the condition is acceptable, so only conditions of three
			// or more parts reach the checks below.
			if (!checkWhetherAllSubExpressionsArePrimaryExpressions(block, subExpressions) || subExpressions.size() <= 2) {
				continue;
			}

			// The two checks are independent, so one block can receive both findings.
			checkWhetherAllOperatorTypesAreEqual(subExpressions, block, tokens);
			checkWhetherAllPrimaryExpressionsAreInputs(subExpressions, block);
		}
	}

	private void checkWhetherAllPrimaryExpressionsAreInputs(List<List<IToken>> subExpressions, SimulinkBlock block) {
		for (List<IToken> subExpression : subExpressions) {
			// Any part that does not start with a literal or identifier, such as the (a<b) in
			// (a<b) && c && d, triggers the finding.
			if (LITERAL_OR_IDENTIFIER.matchAtStartOf(subExpression) == null) {
				context.createFindingForSimulinkBlock("Too many primary expressions in condition of if block " +
						"are not simple inputs", block, RECOMMENDED_ACTION);
				// Returning early limits this finding to one per block.
				return;
			}
		}
	}

	private void checkWhetherAllOperatorTypesAreEqual(List<List<IToken>> subExpressions, SimulinkBlock block,
			List<IToken> originalTokens) {
		// The first operator seen; it stays null until the first part has been passed.
		ETokenType operatorType = null;
		int tokenIndex = 0;
		for (List<IToken> subExpression : subExpressions) {
			// Moves past this part's tokens to the operator that follows it. For tokens a OP1 b
			// OP2 c, the index becomes 1 (OP1), then 2 after the increment; after b it becomes 3
			// (OP2), which is compared with OP1.
			tokenIndex += subExpression.size();
			// Reaching the end means the last part has no operator after it, so every operator
			// matched.
			if (tokenIndex >= originalTokens.size()) {
				return;
			}
			ETokenType currentOperatorType = originalTokens.get(tokenIndex).getType();
			// Step past the operator token itself.
			tokenIndex++;
			if (operatorType != null) {
				if (currentOperatorType != operatorType) {
					context.createFindingForSimulinkBlock(
							"Two different operator types between primary expressions in if block", block, 
							RECOMMENDED_ACTION);
					return;
				}
			} else {
				operatorType = currentOperatorType;
			}
		}
	}

	private boolean checkWhetherAllSubExpressionsArePrimaryExpressions(SimulinkBlock block,
			List<List<IToken>> subExpressions) {
		for (List<IToken> subExpression : subExpressions) {
			// Stops at the first invalid part, so at most one invalid-expression finding is
			// created per block.
			if (!checkIfPrimaryExpression(subExpression, block)) {
				return false;
			}
		}
		return true;
	}

	private boolean checkIfPrimaryExpression(List<IToken> subExpression, SimulinkBlock block) {
		// An empty part fails without a finding, unlike the other invalid parts.
		if (subExpression.isEmpty()) {
			return false;
		}
		// simple sub expressions
		if (subExpression.size() == 1 && LITERAL_OR_IDENTIFIER.matchAtStartOf(subExpression) != null) {
			// A single-token part that is a literal or identifier.
			return true;
		}
		// expressions with parentheses
		if (PARENTHESIS_PRIMARY_EXPRESSION.matchAtStartOf(subExpression) != null) {
			// A part that begins with a parenthesised comparison such as (a < b).
			return true;
		}

		// Reports the part's text formatted as source code; returning false then makes execute
		// skip the remaining checks for this block.
		context.createFindingForSimulinkBlock("Invalid primary expression " +
				MarkupUtils.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(subExpression))
				+ " in if condition", block, RECOMMENDED_ACTION);
		return false;
	}

}
