package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

/** The resolved uniform path of an included file (first, may be null) and its tokens (second). */
public class IncludedTokens extends Pair<String, List<IToken>> {

	/** Constructor. */
	public IncludedTokens(String resolvedUniformPath, List<IToken> tokens) {
		super(resolvedUniformPath, tokens);
	}

	/** Returns the result for an include that could not be resolved: no path and no tokens. */
	public static IncludedTokens empty() {
		return new IncludedTokens(null, Collections.emptyList());
	}
}
