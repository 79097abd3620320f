package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Identifies a commit by its branch and its timestamp; the latest commit of a branch has a timestamp of its own. */
public final class CommitDescriptor implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The timestamp that stands for the latest commit of the branch. */
	private static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** The name used for {@link #HEAD_TIMESTAMP} in the service call format. */
	private static final String HEAD_NAME = "HEAD";

	/** The name of the branch. */
	private final String branchName;

	/** The timestamp of the commit in milliseconds since epoch. */
	private final long timestamp;

	/** Creates the descriptor of the commit at the given timestamp on the given branch. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		CCSMAssert.isNotNull(branchName, "branchName");
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the descriptor of the latest commit on the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, HEAD_TIMESTAMP);
	}

	/** Returns the name of the branch. */
	@JsonProperty("branchName")
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the commit in milliseconds since epoch. */
	@JsonProperty("timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the form in which services take a commit: {@code branch:timestamp}, or {@code branch:HEAD}. */
	public String toServiceCallFormat() {
		return branchName + ":" + (timestamp == HEAD_TIMESTAMP ? HEAD_NAME : String.valueOf(timestamp));
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof CommitDescriptor commit && timestamp == commit.timestamp
				&& branchName.equals(commit.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the service call format. */
	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}
