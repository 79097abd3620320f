package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Computes a name (or subtype) for a node created by a rule from the tokens the rule has matched
 * so far. These start at the position marked by {@link RecognizerBase#markStart()}, or at the
 * start of the rule if it marks none.
 */
@FunctionalInterface
public interface INameResolver {

	/**
	 * Returns the name for the matched tokens, which are the tokens from startIndex (inclusive) to
	 * endIndex (exclusive) of the given list.
	 */
	String resolveName(List<IToken> tokens, int startIndex, int endIndex);

	/** Returns a resolver for the text of the matched token with the given 0-based index. */
	static INameResolver ofIndex(int index) {
		return (tokens, startIndex, endIndex) -> tokens.get(startIndex + index).getText();
	}

	/** Returns a resolver for the text of the first matched token. */
	static INameResolver firstMatchedTokenText() {
		return ofIndex(0);
	}

	/** Returns a resolver for the text of the second matched token. */
	static INameResolver secondMatchedTokenText() {
		return ofIndex(1);
	}

	/** Returns a resolver for the text of the last matched token. */
	static INameResolver previousTokenText() {
		return (tokens, startIndex, endIndex) -> tokens.get(endIndex - 1).getText();
	}
}
