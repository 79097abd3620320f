package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Removes a token at which the preprocessing failed, and records the error. */
public class PreprocessorErrorTokenReplacement extends PreprocessorTokenReplacement {

	/** The error. */
	public final String errorMessage;

	/** The include hierarchy at the error, innermost file first. */
	public final UnmodifiableList<String> includeHierarchy;

	/** Constructor. */
	private PreprocessorErrorTokenReplacement(String errorMessage, List<String> includeHierarchy, int index,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		super(Collections.emptyList(), index, index + 1, preprocessorUsageInformation);
		this.errorMessage = errorMessage;
		this.includeHierarchy = CollectionUtils.asUnmodifiable(includeHierarchy);
	}

	/** Returns a replacement that removes the token at the given index and records the error. */
	public static PreprocessorErrorTokenReplacement createSingleTokenRemoval(String errorMessage,
			List<String> includeHierarchy, int index, PreprocessorUsageInformation preprocessorUsageInformation) {
		return new PreprocessorErrorTokenReplacement(errorMessage, includeHierarchy, index,
				preprocessorUsageInformation);
	}
}
