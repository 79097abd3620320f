package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Base check that reports a condition operand compared with itself, such as `if (a == a)`.
 * Subclasses supply the language's comparison operator positions and where the second operand sits
 * relative to the operator.
 */
public abstract class AvoidObjectComparisonWithSelfCheckBase extends EntityCheckBase {

	private static final Set<ETokenType> BOOLEAN_CONNECTIVES = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR);

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();

		for (int operatorIndex : getIndicesOfComparisonExpression(tokens)) {
			checkOperands(tokens, operatorIndex);
		}
	}

	/** Performs all necessary checks on the operands of a comparison expression beginning at operatorIndex.*/
	private void checkOperands(List<IToken> tokens, int operatorIndex) throws CheckException {
		// The offset of the second operand is language specific, so it comes from the subclass
		// rather than being assumed to be operatorIndex + 1.
		int secondOperandIndex = getSecondOperandIndex(operatorIndex);
	
		// Need at least two tokens before the operand, as well as 1 after the second operand
		if (operatorIndex <= 1 || secondOperandIndex + 1 >= tokens.size()) {
			return;
		}
		
		// Only the single token next to the operator is compared. In `(obj.x == obj.x)` the token
		// before `x` is a dot, so the surrounding-token checks below skip it.
		IToken firstOperand = tokens.get(operatorIndex - 1);
		IToken secondOperand = tokens.get(secondOperandIndex);
		
		/* Both operands need to be identifiers (variable names and method call results are valid operands too) */
		if (firstOperand.getType() != ETokenType.IDENTIFIER || secondOperand.getType() != ETokenType.IDENTIFIER) {
			return;
		}
		
		/* Check whether the expression is part of a condition, so before the operand we need a
		 * 
		 *   COND: if ( ...
		 *   COND: && ...
		 *   COND: || ...
		 *	 COND: [ ... (Objective C Arrays)
		 */
		ETokenType tokenBeforeFirstOperand = tokens.get(operatorIndex - 2).getType();
		if (tokenBeforeFirstOperand != ETokenType.LPAREN && !BOOLEAN_CONNECTIVES.contains(tokenBeforeFirstOperand)
				&& (context.getLanguage() != ELanguage.OBJECTIVE_C || tokenBeforeFirstOperand != ETokenType.LBRACK)) {
			return;
		}
		
		/* Check whether the expression is part of a condition, so after the second operand we need a
		 * 
		 *   COND: ... )
		 *   COND: ... &&
		 *   COND: ... ||
		 *	 COND: ... ] (Objective C Arrays)
		 */
		ETokenType tokenAfterOperand = tokens.get(secondOperandIndex + 1).getType();
		if (tokenAfterOperand != ETokenType.RPAREN && !BOOLEAN_CONNECTIVES.contains(tokenAfterOperand)
				&& (context.getLanguage() != ELanguage.OBJECTIVE_C || tokenAfterOperand != ETokenType.RBRACK)) {
			return;
		}
		
		// Operands match by token text, not by meaning. Operands that a subclass declares as
		// exceptions are not reported.
		if (firstOperand.getText().equals(secondOperand.getText()) && !isRuleException(firstOperand)) {
			createFinding("`" + firstOperand.getText() + "` is compared with itself", firstOperand, secondOperand);
		}		
	}
	
	/**
	 * Hook for subclasses to exempt certain operands. By default every self-comparison is
	 * reported.
	 */
	protected boolean isRuleException(IToken operand) {
		return false;
	}

	/** Depending on the language for this check, different comparison operators are used which this method
	 * identifies to return the index of the operator. */
	protected abstract List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens);

	/** Returns the index of the second operand of the comparison operator at the given index. */
	protected abstract int getSecondOperandIndex(int comparisonOperatorIndex);

	
}
