package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.service.client.ServerDetails;
import com.melnevo.ide.commons.model.IdeCommit;

import java.util.Locale;

/** Contains utility methods for working with pre-commit branches during the pre-commit flow in the IDEs. */
public class PreCommitUtils {

	private static final String PRE_COMMIT_BRANCH_PREFIX = "__precommit__";
	/**
	 * Infix used in pre-commit branch names that encode the base branch in them.
	 */
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";

	/** Checks if the given branch name corresponds to a pre-commit branch. */
	public static boolean isPreCommitBranch(String branchName) {
		if (branchName == null) {
			return false;
		}

		// Any name starting with the prefix matches, whether or not it contains the branch infix.
		// A null name returns false.
		return branchName.startsWith(PRE_COMMIT_BRANCH_PREFIX);
	}

	/** Checks if the branch in the given commit corresponds to a pre-commit results branch. */
	public static boolean isPreCommitBranch(IdeCommit commit) {
		return isPreCommitBranch(commit.getBranchName().orElse(null));
	}

	/** Computes the pre-commit branch name in the new branch-based format. */
	public static String getPreCommit3BranchName(ServerDetails serverDetails, String baseBranchName) {
		String username = serverDetails.getUsername();
		return getPreCommit3BranchName(username, baseBranchName);
	}

	/** Computes the pre-commit branch name in the new branch-based format from a username and base branch name. */
	public static String getPreCommit3BranchName(String username, String baseBranchName) {
		// Example: user "Alice" and base "main" give "__precommit__alice__branch__main".
		// Locale.ROOT keeps the lowercasing independent of the default locale. A null username
		// throws NullPointerException.
		return PRE_COMMIT_BRANCH_PREFIX + username.toLowerCase(Locale.ROOT) + PRECOMMIT_BRANCH_INFIX + baseBranchName;
	}

	/** Computes the user's pre-commit branch name in the user-based format, e.g. "__precommit__alice". */
	public static String getPreCommitBranch(ServerDetails serverDetails) {
		return PRE_COMMIT_BRANCH_PREFIX + serverDetails.getUsername().toLowerCase(Locale.ROOT);
	}
}
