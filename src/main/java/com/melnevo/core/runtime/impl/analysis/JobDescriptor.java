package com.melnevo.core.runtime.impl.analysis;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;

/**
 * Describes one job of the engine: the project it runs for and the commit that scheduled it.
 *
 * @param internalProjectId
 *            the project, or null for a job that belongs to no project (e.g. the user sync)
 * @param schedulingCommitDescriptor
 *            the commit that scheduled the job, or null
 */
public record JobDescriptor(@Nullable InternalProjectId internalProjectId,
		@Nullable CommitDescriptor schedulingCommitDescriptor) {

	/** Returns the project the job runs for, or null. */
	public @Nullable InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the commit that scheduled the job, or null. */
	public @Nullable CommitDescriptor getSchedulingCommitDescriptor() {
		return schedulingCommitDescriptor;
	}
}
