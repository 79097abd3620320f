package com.melnevo.index.dataflow.controlflowgraph.heuristics.java.rules;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.MethodRuleBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Java variant that extracts a method's parameter tokens while skipping annotation argument lists
 * in the signature.
 */
public class MethodRule extends MethodRuleBase {

	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity) {
		List<IToken> methodTokens = methodEntity.ownStartTokens();
		int openingIndex = findParameterListOpeningIndex(methodTokens);
		// The last closing parenthesis is used as the end. For "@ A ( 1 ) void m ( int a )" the
		// opening is at 7 and the end at 10, giving "int a".
		int parameterEndIndex = TokenStreamUtils.lastTokenMatching(methodTokens, ETokenType.RPAREN);
		// A signature without either parenthesis yields an empty parameter list.
		if (openingIndex == -1 || parameterEndIndex == -1) {
			return CollectionUtils.emptyList();
		}
		return methodTokens.subList(openingIndex + 1, parameterEndIndex);
	}

	/**
	 * Finds the opening parenthesis of the parameter list. The parameter list is not necessarily the first
	 * parenthesized part of the signature, as it may be preceded by annotations with arguments. Parenthesized blocks
	 * that are annotation argument lists, i.e. are preceded by an annotation name, are skipped.
	 *
	 * @return the index of the opening parenthesis, or -1 if there is none
	 */
	private static int findParameterListOpeningIndex(List<IToken> methodTokens) {
		int openingIndex = TokenStreamUtils.firstTokenMatching(methodTokens, ETokenType.LPAREN);
		while (openingIndex != -1 && isAnnotationArgumentList(methodTokens, openingIndex)) {
			// Matching parentheses by nesting skips annotation arguments that themselves contain
			// parentheses.
			int closingIndex = TokenStreamUtils.findMatchingClosingToken(methodTokens, openingIndex + 1,
					ETokenType.LPAREN, ETokenType.RPAREN);
			// An unbalanced annotation argument list means no parameter list can be found.
			if (closingIndex == -1) {
				return -1;
			}
			openingIndex = TokenStreamUtils.firstTokenMatching(methodTokens, closingIndex + 1, ETokenType.LPAREN);
		}
		return openingIndex;
	}

	/**
	 * Does the parenthesis at the given opening index open the argument list of an annotation, i.e. is it preceded by
	 * a (possibly qualified) annotation name?
	 */
	private static boolean isAnnotationArgumentList(List<IToken> tokens, int openingIndex) {
		int nameIndex = openingIndex - 1;
		// The loop walks back over ". Identifier" pairs of a qualified name. The bound of 2 keeps
		// both lookups in range. For "@ a . B (" it stops at index 1.
		while (nameIndex >= 2
				&& tokens.get(nameIndex).getType() == ETokenType.IDENTIFIER
				&& tokens.get(nameIndex - 1).getType() == ETokenType.DOT) {
			nameIndex -= 2;
		}
		// For a parameter list the name is preceded by a type or modifier rather than "@", so this
		// returns false.
		return nameIndex >= 1
				&& tokens.get(nameIndex).getType() == ETokenType.IDENTIFIER
				&& tokens.get(nameIndex - 1).getType() == ETokenType.AT_OPERATOR;
	}
}
