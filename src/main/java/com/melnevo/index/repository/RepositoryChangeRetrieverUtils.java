package com.melnevo.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Steps that the change retrievers share: expanding the commit tree and scheduling its nodes one by one. */
public final class RepositoryChangeRetrieverUtils {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Not instantiable. */
	private RepositoryChangeRetrieverUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Expands the tree (repeatedly, at most the given number of times, while an expansion adds commits and is not
	 * complete), adjusts the timestamps and returns the next node to process: without an input commit any node
	 * (a full rescan follows), else the unprocessed node with the earliest adjusted timestamp that is not skipped
	 * (skipped ones are marked processed). Returns null if there is none.
	 */
	public static @Nullable CommitTreeNode extractNextCommitTreeNode(CommitTree commitTree,
			@Nullable CommitDescriptor inputCommit,
			FunctionWithException<IChangeRetrieverCommitTree, CommitTreeExpansionResult, RepositoryException> expander,
			ICommitTreeNodeAdjuster adjuster, int maxExpansions) throws RepositoryException, StorageException {
		expand(commitTree, expander, maxExpansions);
		adjuster.adjustTimestamps(commitTree.getAllRawNodes());
		if (inputCommit == null) {
			return commitTree.getAllRawNodes().stream().findFirst().orElse(null);
		}
		List<CommitTreeNode> unprocessedNodes = commitTree.getAllRawNodes().stream()
				.filter(node -> !node.isProcessed())
				.sorted(Comparator.comparingLong(CommitTreeNode::getAdjustedTimestamp)).toList();
		for (CommitTreeNode node : unprocessedNodes) {
			if (!adjuster.skipNode(node)) {
				return node;
			}
			node.setProcessed();
		}
		return null;
	}

	/** Expands the tree as {@link #extractNextCommitTreeNode} describes. */
	private static void expand(CommitTree commitTree,
			FunctionWithException<IChangeRetrieverCommitTree, CommitTreeExpansionResult, RepositoryException> expander,
			int maxExpansions) throws RepositoryException {
		for (int i = 0; i < maxExpansions; i++) {
			CommitTreeExpansionResult result = expander.apply(commitTree);
			if (result.fullyExpanded() || !result.performedActualWork()) {
				return;
			}
		}
	}

	/**
	 * Schedules the commit of the processed node (unless it is ignored), expands the tree by what was uploaded
	 * meanwhile and persists it. Returns the action that schedules the commit.
	 */
	public static Collection<IChangeRetrieverPostTriggerAction> extractResultCommitAndPersist(CommitTreeNode node,
			CommitTree commitTree, ICommitTreeNodeAdjuster adjuster, Predicate<CommitDescriptor> isCommitIgnored,
			FunctionWithException<IChangeRetrieverCommitTree, CommitTreeExpansionResult, RepositoryException> expander,
			int maxExpansions) throws StorageException, RepositoryException {
		CommitDescriptor commit = node.getCommitDescriptorWithAdjustedTimestamp();
		expand(commitTree, expander, maxExpansions);
		adjuster.adjustTimestamps(commitTree.getAllRawNodes());
		commitTree.persist();
		if (isCommitIgnored.test(commit)) {
			return List.of();
		}
		return commitTree.schedule(List.of(commit)).actions(false);
	}

	/**
	 * Removes the project's commit tree after the repository turned out to contradict it; the returned action forgets
	 * the scheduled commits, so that the next runs build the tree and schedule its commits anew.
	 *
	 * @param lastValidCommit
	 *            the latest commit whose analysis stays valid, or null if none does; it is logged with the rollback
	 */
	public static Collection<IChangeRetrieverPostTriggerAction> resetCommitTreeWithRollbackAction(
			@Nullable CommitDescriptor inputCommit, CommitTreeIndex commitTreeIndex,
			@Nullable CommitDescriptor lastValidCommit, RepositoryNeedsRollbackException rollbackException)
			throws StorageException {
		LOGGER.error("Rolling back the commit tree (input commit {}, last valid commit {}): {}", inputCommit,
				lastValidCommit, rollbackException.getMessage(), rollbackException);
		commitTreeIndex.clearTree();
		return List.of(indexLayer -> commitTreeIndex.clearScheduledCommits());
	}
}
