package com.melnevo.index.repository.base;

import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Set;

/**
 * What one expansion of a commit tree did.
 *
 * @param fullyExpanded
 *            whether nothing is left to add
 * @param performedActualWork
 *            whether commits were added (or tried to be)
 * @param addedNodes
 *            the nodes added
 */
public record CommitTreeExpansionResult(boolean fullyExpanded, boolean performedActualWork,
		Set<ICommitTreeNode> addedNodes) {

	/** Returns a builder of a result. */
	public static Builder builder() {
		return new Builder();
	}

	/** Builds a {@link CommitTreeExpansionResult}. */
	public static class Builder {

		/** Whether nothing is left to add. */
		private boolean fullyExpanded;

		/** Whether commits were added. */
		private boolean performedActualWork;

		/** The nodes added. */
		private Set<ICommitTreeNode> addedNodes = Set.of();

		/** Sets whether nothing is left to add. */
		public Builder withFullyExpanded(boolean fullyExpanded) {
			this.fullyExpanded = fullyExpanded;
			return this;
		}

		/** Sets whether commits were added. */
		public Builder withPerformedActualWork(boolean performedActualWork) {
			this.performedActualWork = performedActualWork;
			return this;
		}

		/** Sets the nodes added. */
		public Builder withAddedNodes(Set<ICommitTreeNode> addedNodes) {
			this.addedNodes = addedNodes;
			return this;
		}

		/** Builds the result. */
		public CommitTreeExpansionResult build() {
			return new CommitTreeExpansionResult(fullyExpanded, performedActualWork, addedNodes);
		}
	}
}
