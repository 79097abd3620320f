package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Replaces the original tokens from a start index (inclusive) to an end index (exclusive) by other tokens, e.g. a
 * directive by nothing or a macro invocation by its expansion. It may carry an error of the preprocessing step.
 */
public class PreprocessorTokenReplacement implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The tokens that replace the original tokens. */
	public final List<IToken> replacementTokens;

	/** The index of the first replaced original token. */
	public final int originalTokensStartIndex;

	/** The index after the last replaced original token. */
	public final int originalTokensEndIndex;

	/** The macros and files the replacement depends on. */
	public final PreprocessorUsageInformation preprocessorUsageInformation;

	/** The error of the preprocessing step, or null. */
	public final String errorMessage;

	/** The include hierarchy (innermost file first) at an error, or null. */
	public final UnmodifiableList<String> includeHierarchy;

	/** Constructor for a replacement without error. */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation) {
		this(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation, null,
				null);
	}

	/** Constructor. */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation, String errorMessage,
			List<String> includeHierarchy) {
		this.replacementTokens = new ArrayList<>(replacementTokens);
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
		this.errorMessage = errorMessage;
		if (includeHierarchy == null) {
			this.includeHierarchy = null;
		} else {
			this.includeHierarchy = CollectionUtils.asUnmodifiable(includeHierarchy);
		}
	}

	/** Returns a replacement that removes the token at the given index. */
	public static PreprocessorTokenReplacement createSingleTokenRemoval(int index) {
		return new PreprocessorTokenReplacement(Collections.emptyList(), index, index + 1,
				new PreprocessorUsageInformation());
	}

	/** Returns a replacement that removes the token at the given index and records the error. */
	public static PreprocessorTokenReplacement createSingleTokenRemovalWithError(String errorMessage,
			List<String> includeHierarchy, int index, PreprocessorUsageInformation preprocessorUsageInformation) {
		return new PreprocessorTokenReplacement(Collections.emptyList(), index, index + 1,
				preprocessorUsageInformation, errorMessage, includeHierarchy);
	}

	/** Returns the number of replaced original tokens. */
	public int countReplacedTokens() {
		return originalTokensEndIndex - originalTokensStartIndex;
	}

	/** Returns the tokens that replace the original tokens. */
	public List<IToken> getReplacementTokens() {
		return replacementTokens;
	}

	/** Returns whether the original token at the given index is replaced. */
	public boolean replacesOriginalTokenIndex(int index) {
		return originalTokensStartIndex <= index && index < originalTokensEndIndex;
	}

	/**
	 * Moves the replacement tokens to the offset and line of the given token (the invocation) and marks them as
	 * macro tokens.
	 */
	public void setTokensOriginAndOffset(IToken originToken) {
		replacementTokens.replaceAll(token -> token.newToken(token.getType(), originToken.getOffset(),
				originToken.getLineNumber(), token.getText(), "##macro##"));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + originalTokensStartIndex + ", " + originalTokensEndIndex + ") -> " + replacementTokens;
	}
}
