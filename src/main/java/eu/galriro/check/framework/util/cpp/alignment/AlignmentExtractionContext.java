package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Contains information relevant to extracting alignments.
 */
public final class AlignmentExtractionContext {
	/**
	 * Preprocessed tokens of the translation unit containing the entity currently being analyzed.
	 */
	private final List<IToken> preprocessedTokens;

	/** Supported architecture word size in bytes. */
	private final int architectureWordSizeInBytes;
	/** Pack pragma scopes parsed from the preprocessed tokens. */
	private final PackPragmaScopes packPragmaScopes;

	private AlignmentExtractionContext(List<IToken> preprocessedTokens, int architectureWordSizeInBytes,
			PackPragmaScopes packPragmaScopes) {
		this.preprocessedTokens = preprocessedTokens;
		this.architectureWordSizeInBytes = architectureWordSizeInBytes;
		this.packPragmaScopes = packPragmaScopes;
	}

	/**
	 * Creates extraction context relevant to alignments.
	 */
	public static AlignmentExtractionContext create(List<IToken> preprocessedTokens, int architectureWordSizeInBytes) {
		return new AlignmentExtractionContext(preprocessedTokens, architectureWordSizeInBytes,
				PackPragmaScopes.from(preprocessedTokens));
	}

	/** Returns the preprocessed tokens of the relevant translation unit. */
	public List<IToken> getPreprocessedTokens() {
		return preprocessedTokens;
	}

	/** Returns the supported architecture word size in bytes. */
	public int getArchitectureWordSizeInBytes() {
		return architectureWordSizeInBytes;
	}

	/** Returns the maximum effective member alignment for the specified type entity. */
	int getMaximumMemberAlignmentFor(ShallowEntity typeEntity) {
		// The last pack directive at or before the start of the type decides the limit;
		// Integer.MAX_VALUE (no limit) if none precedes it.
		return packPragmaScopes.getMaximumMemberAlignmentAt(typeEntity.getStartOffset());
	}
}
