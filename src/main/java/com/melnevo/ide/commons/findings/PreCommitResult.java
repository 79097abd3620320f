package com.melnevo.ide.commons.findings;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The errors that the pre-commit analysis reported, global ones and those of each analyzed path. */
public class PreCommitResult {

	/** An error of the pre-commit analysis. */
	public record PreCommitErrorDetail(String getType, String getMessage, boolean invalidatesResults) {
	}

	/** The global errors. */
	private final List<PreCommitErrorDetail> globalErrorDetails;

	/** The errors of each analyzed path. */
	private final Map<String, List<PreCommitErrorDetail>> errorsByPath;

	/** Constructor. */
	public PreCommitResult(List<PreCommitErrorDetail> globalErrorDetails,
			Map<String, List<PreCommitErrorDetail>> errorsByPath) {
		this.globalErrorDetails = globalErrorDetails;
		this.errorsByPath = errorsByPath;
	}

	/** Returns the global errors. */
	public List<PreCommitErrorDetail> getGlobalErrorDetails() {
		return globalErrorDetails;
	}

	/** Returns the analyzed paths that have errors. */
	public Set<String> getAnalyzedPathsWithErrors() {
		return errorsByPath.keySet();
	}

	/** Returns the errors of the given path. */
	public List<PreCommitErrorDetail> getErrors(String analyzedPath) {
		return errorsByPath.getOrDefault(analyzedPath, List.of());
	}
}
