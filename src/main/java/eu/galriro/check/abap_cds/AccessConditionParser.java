package eu.galriro.check.abap_cds;

import eu.galriro.check.abap_cds.AccessControlPhase.AccessConditionConjunction;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Parses the access condition entry of an ACCESS_CONDITIONS block into the normal form used by {@link
 * AccessControlPhase}.
 */
final class AccessConditionParser {

	/**
	 * A conjunction without operands always holds, so TRUE means unrestricted access. FALSE has no
	 * conjunction at all, so no access is granted. Both lists are immutable and may be returned to
	 * callers.
	 */
	static final List<AccessControlPhase.AccessConditionConjunction> TRUE =
		List.of(new AccessControlPhase.AccessConditionConjunction(List.of()));
	private static final List<AccessControlPhase.AccessConditionConjunction> FALSE =
		List.of();

	/** Names of DCL function calls whose result may grant unrestricted access. */
	private static final Set<String> DCL_FUNCTION_NAMES = Set.of(
		"sacf_check_in_use", "optional_element_exists", "switch_runtime_state", "toggle_runtime_state", "context_node_exists");

	/**
	 * The normal form expands 'and' over 'or'. Beyond this number of resulting conjunctions, only one side of an
	 * 'and' is kept.
	 */
	private static final int MAX_CONJUNCTIONS = 64;

	private AccessConditionParser() {
		// static access only (utility class)
	}

	/** Parses the elements of an ACCESS_CONDITIONS entry to a normal form of access condition operands. */
	static List<AccessConditionConjunction> parse(List<IToken> condition) {
		// Null means the whole condition had no effect, such as a lone 'void', and is read as
		// unrestricted.
		List<AccessConditionConjunction> normalForm = parseDisjunction(condition);
		if( normalForm == null )
			return TRUE;

		return normalForm;
	}

	/**
	 * Returns the operands of the access condition as disjunction of conjunctions.
	 * <p>
	 * An empty list at the top level means that the condition does not allow any access. For conditions without
	 * effect (such as 'void'), null is returned.
	 */
	private static @Nullable List<AccessConditionConjunction> parseDisjunction(List<IToken> tokens) {
		// Null is the identity for or(), so the first operand's normal form becomes the result
		// unchanged.
		List<AccessConditionConjunction> result = null;
		for( List<IToken> operand : TokenStreamUtils.splitWithNesting(tokens, ETokenType.OR,
			TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES) ) {
			result = or(result, parseConjunction(operand));
		}
		return result;
	}

	/**
	 * Returns the normal form of a conjunction of operands, by combining the normal forms of all operands via 'and'.
	 * For conditions without effect, null is returned.
	 */
	private static @Nullable List<AccessConditionConjunction> parseConjunction(List<IToken> tokens) {
		List<AccessConditionConjunction> result = null;
		for( List<IToken> operand : splitAtTopLevelAnd(tokens) ) {
			result = and(result, parseOperand(operand));
		}
		return result;
	}

	/**
	 * Splits into the operands of a conjunction at top level. The 'BETWEEN ... AND ...' predicate is treated as a
	 * single operand.
	 */
	private static List<List<IToken>> splitAtTopLevelAnd(List<IToken> tokens) {
		List<List<IToken>> operands = new ArrayList<>();
		// A top-level 'between' swallows the next top-level 'and'. For example, "a between 1 and 2
		// and b" splits into "a between 1 and 2" and "b". Empty input or a trailing 'and' yields
		// an empty operand.
		int depth = 0;
		int operandStart = 0;
		boolean insideBetween = false;
		for( int i = 0; i < tokens.size(); i++ ) {
			IToken token = tokens.get(i);
			if( TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(token.getType()) ) {
				depth++;
			} else if( TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(token.getType()) ) {
				depth--;
			} else if( depth == 0 && token.getText().equalsIgnoreCase("between") ) {
				insideBetween = true;
			} else if( depth == 0 && token.getType() == ETokenType.AND ) {
				if( insideBetween )
					insideBetween = false;
				else {
					operands.add(tokens.subList(operandStart, i));
					operandStart = i + 1;
				}
			}
		}
		operands.add(tokens.subList(operandStart, tokens.size()));
		return operands;
	}

	/** Returns how to inherit the single operand as normal form. */
	private static @Nullable List<AccessConditionConjunction> parseOperand(List<IToken> tokens) {
		// An empty operand from a stray 'and' or empty parentheses counts as a restriction.
		if( tokens.isEmpty() )
			return single(AccessControlPhase.AccessConditionOperand.RESTRICTION);

		IToken first = tokens.get(0);

		// negation of the remaining operand
		if( first.getType() == ETokenType.NOT )
			return not(parseOperand(tokens.subList(1, tokens.size())));

		// redundant parentheses around an operand
		if( first.getType() == ETokenType.LPAREN && TokenStreamUtils.findMatchingClosingToken(tokens, 1, ETokenType.LPAREN,
			ETokenType.RPAREN) == tokens.size() - 1 )
			return parseDisjunction(tokens.subList(1, tokens.size() - 1));

		// constant conditions of the form 'true' or 'false'
		if( tokens.size() == 1 && first.getType() == ETokenType.BOOLEAN_LITERAL ) {
			if( first.getText().equalsIgnoreCase("true") )
				return TRUE;

			return FALSE;
		}

		// 'void' is treated like an absent condition
		if( tokens.size() == 1 && first.getText().equalsIgnoreCase("void") )
			return null;

		// row inheritance patterns
		if( first.getText().equalsIgnoreCase("inheriting") )
			return single(parseInheritingCondition(tokens));

		if( first.getText().equalsIgnoreCase("inherit") )
			return single(parseInheritCondition(tokens));

		// The condition inside 'if (...)' is not evaluated; only the two branches are combined.
		if( TokenStreamTextUtils.hasSequence(tokens, 0, false, "if", "(") )
			return parseIfThenElse(tokens);

		// Names are matched in lower case, so the call's spelling case does not matter.
		if( TokenStreamUtils.hasTokenTypeSequence(tokens, 0, ETokenType.IDENTIFIER, ETokenType.LPAREN)
			&& DCL_FUNCTION_NAMES.contains(first.getText().toLowerCase()) )
			return single(AccessControlPhase.AccessConditionOperand.POSSIBLY_UNRESTRICTED);

		return single(AccessControlPhase.AccessConditionOperand.RESTRICTION);
	}

	/** Returns the operand for an 'inheriting conditions from ...' condition. */
	private static AccessControlPhase.AccessConditionOperand parseInheritingCondition(List<IToken> tokens) {
		// with 'replacing' the condition may evaluate to 'true' or 'void', which removes all restrictions
		if( replacingMayRemoveRestrictions(tokens) )
			return AccessControlPhase.AccessConditionOperand.POSSIBLY_UNRESTRICTED;

		// Index 0 holds 'inheriting', so the fixed words start at index 1.
		if( TokenStreamTextUtils.hasSequence(tokens, 1, false, "conditions", "from", "super") )
			return AccessControlPhase.AccessConditionOperand.INHERITED_FROM_SUPER;

		// The size guard protects get(4), which is the entity name after "inheriting conditions
		// from entity". An optional "default false" directly follows it at index 5.
		if( TokenStreamTextUtils.hasSequence(tokens, 1, false, "conditions", "from", "entity") && tokens.size() >= 5 ) {
			boolean defaultFalse = TokenStreamTextUtils.hasSequence(tokens, 5, false, "default", "false");
			return AccessControlPhase.AccessConditionOperand.inheritedFromEntity(tokens.get(4).getText(), defaultFalse);
		}
		return AccessControlPhase.AccessConditionOperand.RESTRICTION;
	}

	/** Returns the operand for an 'inherit ...' condition. */
	private static AccessControlPhase.AccessConditionOperand parseInheritCondition(List<IToken> tokens) {
		if( replacingMayRemoveRestrictions(tokens) )
			return AccessControlPhase.AccessConditionOperand.POSSIBLY_UNRESTRICTED;

		// Without a name after 'inherit' there is nothing to inherit from.
		if( tokens.size() < 2 )
			return AccessControlPhase.AccessConditionOperand.RESTRICTION;

		String accessControlName = tokens.get(1).getText();
		// Indices 2 to 6 must read "for grant select on <identifier>". The identifier at index 6
		// becomes the second argument.
		if( TokenStreamUtils.hasTokenTypeSequence(tokens, 2, ETokenType.FOR, ETokenType.GRANT, ETokenType.SELECT,
			ETokenType.ON, ETokenType.IDENTIFIER) )
			return AccessControlPhase.AccessConditionOperand.inheritedFromAccessControl(accessControlName,
				tokens.get(6).getText());

		return AccessControlPhase.AccessConditionOperand.inheritedFromAccessControl(accessControlName, null);
	}

	/**
	 * Returns true if any 'with' or 'then' after 'replacing' is directly followed by 'true' or
	 * 'void'. The loop stops one token early so that i + 1 stays in range.
	 */
	private static boolean replacingMayRemoveRestrictions(List<IToken> tokens) {
		int replacingIndex = TokenStreamTextUtils.findFirst(tokens, "replacing");
		if( replacingIndex == -1 )
			return false;

		for( int i = replacingIndex + 1; i < tokens.size() - 1; i++ ) {
			String text = tokens.get(i).getText();
			if( text.equalsIgnoreCase("with") || text.equalsIgnoreCase("then") ) {
				String value = tokens.get(i + 1).getText();
				if( value.equalsIgnoreCase("true") || value.equalsIgnoreCase("void") )
					return true;
			}
		}
		return false;
	}

	/**
	 * Parses the 'then' and 'else' blocks of an 'if (...) { ... } else { ... }' condition and combines both results via
	 * the 'or' operation.
	 */
	private static @Nullable List<AccessConditionConjunction> parseIfThenElse(List<IToken> tokens) {
		// Any missing or unmatched brace makes the whole construct a plain restriction.
		int thenBraceIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.LBRACE);
		if( thenBraceIndex == -1 )
			return single(AccessControlPhase.AccessConditionOperand.RESTRICTION);

		int thenEndIndex = TokenStreamUtils.findMatchingClosingToken(tokens, thenBraceIndex + 1, ETokenType.LBRACE,
			ETokenType.RBRACE);
		if( thenEndIndex == -1 )
			return single(AccessControlPhase.AccessConditionOperand.RESTRICTION);

		int elseBraceIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, thenEndIndex + 1, tokens.size(),
			ETokenType.LBRACE);
		if( elseBraceIndex == -1 )
			return single(AccessControlPhase.AccessConditionOperand.RESTRICTION);

		int elseEndIndex = TokenStreamUtils.findMatchingClosingToken(tokens, elseBraceIndex + 1, ETokenType.LBRACE,
			ETokenType.RBRACE);
		if( elseEndIndex == -1 )
			return single(AccessControlPhase.AccessConditionOperand.RESTRICTION);

		return or(parseDisjunction(tokens.subList(thenBraceIndex + 1, thenEndIndex)),
			parseDisjunction(tokens.subList(elseBraceIndex + 1, elseEndIndex)));
	}

	/** Normal form for a single operand. */
	private static List<AccessConditionConjunction> single(AccessControlPhase.AccessConditionOperand operand) {
		return List.of(new AccessConditionConjunction(List.of(operand)));
	}

	/** Returns the normal form for 'a or b' from the normal forms for 'a' and 'b'. */
	private static @Nullable List<AccessConditionConjunction> or(@Nullable List<AccessConditionConjunction> left,
		@Nullable List<AccessConditionConjunction> right) {
		// A null side has no effect, so the other side is returned unchanged.
		if( left == null )
			return right;

		if( right == null )
			return left;

		// if either side always holds, so does the disjunction
		if( alwaysHolds(left) || alwaysHolds(right) )
			return TRUE;

		// This is plain concatenation. Duplicate conjunctions are kept.
		List<AccessConditionConjunction> result = new ArrayList<>(left);
		result.addAll(right);
		return result;
	}

	/** Returns the normal form for 'a and b' from the normal forms for 'a' and 'b'. */
	private static @Nullable List<AccessConditionConjunction> and(@Nullable List<AccessConditionConjunction> left,
		@Nullable List<AccessConditionConjunction> right) {
		if( left == null )
			return right;

		if( right == null )
			return left;

		// The long product cannot overflow. For example, 8 × 8 = 64 is still expanded, but 8 × 16
		// = 128 keeps only one side.
		if( (long) left.size() * right.size() > MAX_CONJUNCTIONS ) {
			// Conservative heuristic for huge normal forms: keep only one side, preferring the right side only if it
			// restricts by itself and the left side does not.
			if( restrictsByItself(right) && !restrictsByItself(left) )
				return right;

			return left;
		}

		// Each left conjunction is paired with each right one. For example, (a|b)&(c|d) gives ac,
		// ad, bc, bd. And with FALSE has zero pairs and stays FALSE.
		List<AccessConditionConjunction> result = new ArrayList<>();
		for( AccessConditionConjunction leftConjunction : left ) {
			for( AccessConditionConjunction rightConjunction : right ) {
				List<AccessControlPhase.AccessConditionOperand> operands = new ArrayList<>(leftConjunction.operands());
				operands.addAll(rightConjunction.operands());
				result.add(new AccessConditionConjunction(operands));
			}
		}
		return result;
	}

	/**
	 * Returns whether the condition always holds, which is the case if any of its conjunctions contains no operand.
	 */
	private static boolean alwaysHolds(List<AccessConditionConjunction> normalForm) {
		// Only TRUE-like forms match here. An empty list (FALSE) never holds.
		return normalForm.stream().anyMatch(conjunction -> conjunction.operands().isEmpty());
	}

	/** Returns whether every conjunction of this condition contains a restriction. */
	private static boolean restrictsByItself(List<AccessConditionConjunction> normalForm) {
		// For an empty normal form this vacuously returns true.
		return normalForm.stream()
			.allMatch(conjunction -> conjunction.operands().contains(AccessControlPhase.AccessConditionOperand.RESTRICTION));
	}

	/**
	 * Returns the normal form of 'not': The conjunctions of the normal form are ANDed, the operands in each conjunction
	 * are ORed. This is put back in the shape of the normal form.
	 */
	private static @Nullable List<AccessConditionConjunction> not(@Nullable List<AccessConditionConjunction> normalForm) {
		// Negating a condition without effect leaves it without effect.
		if( normalForm == null )
			return null;

		// TRUE and FALSE act as the identities of and() and or(). Operands keep their kind and
		// only the structure is swapped. For example, [[a,b],[c]] gives [[a,c],[b,c]], not(TRUE)
		// gives FALSE, and not(FALSE) gives TRUE. The MAX_CONJUNCTIONS cut in and() applies here
		// as well.
		List<AccessConditionConjunction> result = TRUE;
		for( AccessConditionConjunction conjunction : normalForm ) {
			List<AccessConditionConjunction> negatedConjunction = FALSE;
			for( AccessControlPhase.AccessConditionOperand operand : conjunction.operands() ) {
				negatedConjunction = or(negatedConjunction, single(operand));
			}
			result = and(result, negatedConjunction);
		}
		return result;
	}
}
