package eu.galriro.check.framework.util.variable;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** Selects uses of a variable found by the {@link CLikeVariableUseExtractor}. */
public interface IVariableUseFilter {

	/**
	 * Returns whether the use of the variable at the given index is selected by this filter.
	 * 
	 * @param variableTokens
	 *            the tokens holding the use
	 * @param variableTokenIndex
	 *            the index of the variable's name token
	 * @param hasLeftSibling
	 *            whether the name is qualified, i.e. follows an access operator (as in
	 *            <code>this.x</code>)
	 */
	boolean isFiltered(List<IToken> variableTokens, int variableTokenIndex, boolean hasLeftSibling);
}
