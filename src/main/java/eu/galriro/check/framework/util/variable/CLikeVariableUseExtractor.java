package eu.galriro.check.framework.util.variable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Finds the uses of a variable or field in token streams of a C-like language. A field is used
 * through its plain name or qualified with <code>this</code>; a local variable only through its
 * plain name. A name that is followed by <code>(</code> is a method call, not a use.
 */
public class CLikeVariableUseExtractor {

	/** Token types of the operators that access a member, e.g. <code>.</code>. */
	private final EnumSet<ETokenType> accessOperators;

	/** Token types that may be the name of a variable. */
	private final EnumSet<ETokenType> validIdentifiers;

	/** Constructor. */
	public CLikeVariableUseExtractor(EnumSet<ETokenType> accessOperators, EnumSet<ETokenType> validIdentifiers) {
		this.accessOperators = accessOperators;
		this.validIdentifiers = validIdentifiers;
	}

	/**
	 * Returns the indices of the uses of the variable in the tokens that the filter selects (all uses
	 * if the filter is null).
	 * 
	 * @param isField
	 *            whether the variable is a field, so that <code>this.name</code> refers to it
	 * @param isShadowed
	 *            whether a local variable of the same name hides it, so that a field is only used
	 *            through <code>this</code> and a shadowed local not at all
	 */
	public List<Integer> extractVariableUses(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed, IVariableUseFilter filter) {
		List<Integer> uses = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (!validIdentifiers.contains(token.getType()) || !token.getText().equals(variableName)
					|| (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN)) {
				continue;
			}
			boolean hasLeftSibling = i > 0 && accessOperators.contains(tokens.get(i - 1).getType());
			boolean isThisAccess = hasLeftSibling && i > 1 && tokens.get(i - 2).getType() == ETokenType.THIS;
			boolean isUse;
			if (hasLeftSibling) {
				isUse = isField && isThisAccess;
			} else {
				isUse = !isShadowed;
			}
			if (isUse && (filter == null || filter.isFiltered(tokens, i, hasLeftSibling))) {
				uses.add(i);
			}
		}
		return uses;
	}
}
