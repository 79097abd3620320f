package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.function.BiFunction;

/**
 * A preprocessor turns the scanned tokens of a file (comments included) into the tokens the shallow parser and the
 * checks of the preprocessed code views see.
 */
public interface IPreprocessor {

	/** Returns the preprocessed tokens of the file with the given uniform path and the given tokens. */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);

	/**
	 * Sets how included files are found: from the including file's uniform path and the included name, the resolved
	 * path and tokens, or {@link IncludedTokens#empty()}. Preprocessors without includes ignore it.
	 */
	default void setIncludeResolver(BiFunction<String, String, IncludedTokens> includeResolver) {
		// no includes
	}
}
