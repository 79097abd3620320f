package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The limits that a server sets on the files of one pre-commit upload. */
public class PreCommitServerLimits {

	/** The limits of a server that sets none. */
	public static final PreCommitServerLimits NO_LIMITS = new PreCommitServerLimits(Integer.MAX_VALUE,
			Long.MAX_VALUE);

	/** The largest number of files in an upload. */
	private final int maxFileCount;

	/** The largest size of a file in an upload, in bytes. */
	private final long maxFileSizeBytes;

	/** Constructor. */
	@JsonCreator
	public PreCommitServerLimits(@JsonProperty("maxFileCount") int maxFileCount,
			@JsonProperty("maxFileSizeBytes") long maxFileSizeBytes) {
		this.maxFileCount = maxFileCount;
		this.maxFileSizeBytes = maxFileSizeBytes;
	}

	/** Returns the largest number of files in an upload. */
	public int getMaxFileCount() {
		return maxFileCount;
	}

	/** Returns the largest size of a file in an upload, in bytes. */
	public long getMaxFileSizeBytes() {
		return maxFileSizeBytes;
	}
}
