package eu.galriro.check.framework.util.variable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;

/**
 * Filter to identify prefixed and/or suffixed operators.
 */
public class VariableWriteFilter implements IVariableUseFilter {

	/** Singleton instance of this filter */
	public static final VariableWriteFilter INSTANCE = new VariableWriteFilter();

	/** Predecessor token types to be filtered */
	private static final EnumSet<ETokenType> PREDECESSOR_TOKEN_TYPES = EnumSet
			.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** Successor token types to be filtered */
	private static final EnumSet<ETokenType> SUCCESSOR_TOKEN_TYPES = EnumSet.of(
			ETokenType.EQ, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(List<IToken> variableTokens,
			int variableTokenIndex, boolean hasLeftSibling) {
		// Any one of the three patterns counts as a write.
		return hasSuffixOperator(variableTokens, variableTokenIndex)
				|| hasPrefixOperator(variableTokens, variableTokenIndex)
				|| hasPrefixOperatorWithFieldAccess(variableTokens,
						variableTokenIndex, hasLeftSibling);
	}

	/** Suffixed =, ++ and -- are filtered */
	private static boolean hasSuffixOperator(List<IToken> statement, int i) {
		// The bounds check keeps the name as the last token from reading past the end. "x = 1" and
		// "x++" both match.
		if (i < statement.size() - 1
				&& SUCCESSOR_TOKEN_TYPES.contains(statement.get(i + 1)
						.getType())) {
			return true;
		}
		return false;
	}

	/** Prefixed ++ and -- are filtered */
	private static boolean hasPrefixOperator(List<IToken> statement, int i) {
		// A name at index 0 has no predecessor, so it can only match a suffix operator.
		if (i > 0
				&& PREDECESSOR_TOKEN_TYPES.contains(statement.get(i - 1)
						.getType())) {
			return true;
		}
		return false;
	}

	/** Prefixed ++ and -- with field access are filtered */
	private static boolean hasPrefixOperatorWithFieldAccess(
			List<IToken> statement, int i, boolean hasLeftSibling) {
		// With a field access the operator sits three tokens before the name. For "++this.x" the
		// tokens are ++, this, ., x, so x is at index 3 and index 0 holds ++.
		if (hasLeftSibling && i > 2) {
			if (PREDECESSOR_TOKEN_TYPES.contains(statement.get(i - 3).getType())) {
				return true;
			}
		}
		return false;
	}

}
