package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Decides whether a single token matches, e.g. by its type. Used by the token stream searches and
 * the shallow parser's rules.
 */
@FunctionalInterface
public interface ITokenMatcher {

	/** Returns whether the given token matches. */
	boolean matches(IToken token);

	/** Returns a matcher that accepts a token whose type is one of the given types. */
	static ITokenMatcher anyOfType(ETokenType... types) {
		Set<ETokenType> typeSet = EnumSet.noneOf(ETokenType.class);
		typeSet.addAll(Arrays.asList(types));
		return token -> typeSet.contains(token.getType());
	}
}
