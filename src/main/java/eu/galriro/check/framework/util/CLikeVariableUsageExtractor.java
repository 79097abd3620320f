package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts the usages of a variable from {@link IToken} streams.
 */
public class CLikeVariableUsageExtractor {

	/** Token type for access operator, depend on language. */
	private final ETokenType accessOperator;

	/** Successors that indicate no usage of the variable follows. */
	private final EnumSet<ETokenType> noVariableSuccessors;

	/** Constructor for the extractor. */
	public CLikeVariableUsageExtractor(ETokenType accessOperator, EnumSet<ETokenType> noVariableSuccessors) {
		// The set is kept as passed in, not copied, so later changes to it affect filtering.
		this.accessOperator = accessOperator;
		this.noVariableSuccessors = noVariableSuccessors;
	}

	/**
	 * Extract usages of a variable from a given token stream.
	 * 
	 * @param tokens
	 *            the stream of tokens from which usages should be extracted
	 * @param variableName
	 *            name of the used variable
	 * @param isField
	 *            flag to set if the searched variable is a field
	 * @param isShadowed
	 *            flag to set if the searched variable is shadowed at some point
	 * 
	 * @return list of indices with found usages
	 */
	public List<Integer> extractVariableUsages(List<IToken> tokens, String variableName, boolean isField,
												boolean isShadowed) {
		return extractVariableUsages(tokens, variableName, isField, isShadowed, null);
	}

	/**
	 * Variant of {@link #extractVariableUsages(List, String, boolean, boolean)} with additional filtering based on
	 * the succeeding token.
	 * 
	 * @param followType
	 *            specify the following type of a token as filtering criterion
	 */
	public List<Integer> extractVariableUsages(List<IToken> tokens, String variableName, boolean isField,
												boolean isShadowed, ETokenType followType) {

		List<Integer> usages = null;
		// Both branches go through the same successor filter below.
		if (isField) {
			usages = extractFieldUsages(tokens, variableName, isShadowed);
		} else {
			usages = extractLocalUsages(tokens, variableName, isShadowed);
		}

		return filterUsages(tokens, usages, followType);
	}

	private List<Integer> extractFieldUsages(List<IToken> tokens, String fieldName, boolean isShadowed) {

		List<Integer> usages = TokenStreamTextUtils.findAll(tokens, fieldName);
		// When a local shadows the field, only this-qualified accesses refer to the field.
		if (isShadowed) {
			usages = filterForFieldAccess(tokens, usages);
		}

		return usages;
	}

	/** Filter only found indices preceded by this-expression. */
	private List<Integer> filterForFieldAccess(List<IToken> tokens, List<Integer> usages) {
		List<Integer> filteredUsages = new ArrayList<>();

		for (int index : usages) {
			// The guard keeps the start index from going negative; for this.x with x at 2, the
			// sequence is checked from 0.
			if (index >= 2
					&& TokenStreamUtils.hasTokenTypeSequence(tokens, index - 2, ETokenType.THIS, accessOperator)) {
				filteredUsages.add(index);
			}
		}

		return filteredUsages;
	}

	private List<Integer> extractLocalUsages(List<IToken> tokens, String variableName, boolean isShadowed) {

		// A shadowed local is reported as having no usages at all.
		if (isShadowed) {
			return CollectionUtils.emptyList();
		}

		List<Integer> variableUsages = TokenStreamTextUtils.findAll(tokens, variableName);
		return filterActualLocals(tokens, variableUsages);
	}

	/** Remove usages preceded by the access operator. */
	private List<Integer> filterActualLocals(List<IToken> tokens, List<Integer> variableUsages) {

		List<Integer> filteredUsages = new ArrayList<>();

		for (int variableUsage : variableUsages) {
			// A name right after the access operator is a member access, including this.x, not the
			// local; index 0 has no predecessor and is kept.
			if (variableUsage != 0 && tokens.get(variableUsage - 1).getType().equals(accessOperator)) {
				continue;
			}
			filteredUsages.add(variableUsage);
		}

		return filteredUsages;
	}

	private List<Integer> filterUsages(List<IToken> tokens, List<Integer> usages, ETokenType followType) {

		// Without a follow type only the default successor filter applies; with one, the default
		// filter is not applied.
		if (followType == null) {
			return filterForNoVariableSuccessors(tokens, usages);
		}

		return filterForFollowType(tokens, usages, followType);
	}

	/** Filter tokens based on succeeding token. */
	private List<Integer> filterForNoVariableSuccessors(List<IToken> tokens, List<Integer> usages) {
		List<Integer> filteredUsages = new ArrayList<>();

		for (int index : usages) {
			// The last token has no successor and is always kept.
			if (index < tokens.size() - 1) {
				if (!noVariableSuccessors.contains(tokens.get(index + 1).getType())) {
					filteredUsages.add(index);
				}
			} else {
				filteredUsages.add(index);
			}
		}

		return filteredUsages;
	}

	/** Keep only usages whose succeeding token has the given type. */
	private static List<Integer> filterForFollowType(List<IToken> tokens, List<Integer> usages,
			ETokenType followType) {
		List<Integer> filteredUsages = new ArrayList<>();

		for (int index : usages) {
			// The last token has no successor, so it can never match the follow type and is
			// dropped.
			if (index < tokens.size() - 1 && tokens.get(index + 1).getType().equals(followType)) {
				filteredUsages.add(index);
			}
		}

		return filteredUsages;
	}
}
