package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.precommit.PreCommitRequestChangeRetriever;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryChangeRetrieverUtils;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A change retriever which incorporates commits with external files. Based on one of the known commits in the provided
 * commit tree, fills in all known changed commit endpoints in repositories which do not provide a list of changed files
 * in a commit.
 */
public abstract class ExternalUploadChangeRetrieverBase extends ChangeRetrieverAnalysisStep implements
		IPreAnnouncingAnalysisStep {

	/** Log to use for logging. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Index to adjust the timestamps of commits */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Saves the first code commit in each branch. This is used to skip commits when skipNonCodeBranches is enabled.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	/** {@link CommitDescriptorIndex} to query the latest commit descriptor. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Index to retrieve information on the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/**
	 * Set at the start of every executeChangeRetriever run and only used in the inconsistency log
	 * of addNode. It is null before the first run.
	 */
	protected String defaultBranchName;

	/**
	 * Iterates over the commit DAG remembered in the commit tree of the current project and fills in intermediate
	 * commits to retrieve results every commit no matter how big the difference between subsequent uploads is.
	 */
	@Override
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		CommitDescriptor originalInputCommit = getSchedulingCommit();
		LOGGER.debug("Input commit is '{}'.", getSchedulingCommit());

		defaultBranchName = projectMetaIndex.getDefaultBranchName();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// A null scheduling commit means a full rescan. The expansion watermark is reset and,
			// if any node exists, every schedulable commit is returned at once instead of a single
			// node being processed.
			if (originalInputCommit == null) {
				commitTree.resetLastExpandedTimestamp();
			}

			// The adjuster is built before insertCodeCommit below, so a first code commit stored
			// in this run is not yet part of its branch mapping.
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();

			// Passes 60, the same value given to extractResultCommitAndPersist in
			// processCommitTreeNode.
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					originalInputCommit, this::expandCommitTree, commitTreeNodeAdjuster,
					60);
			if (commitTreeNode == null) {
				// The tree is persisted even when there is nothing to process, so nodes added
				// during expansion are not lost.
				commitTree.persist();
				return Collections.emptyList();
			}

			if (originalInputCommit == null) {
				CommitSchedulingResult commitSchedulingResult = commitTree.extractAndUpdateSchedulableCommits();
				commitTree.persist();
				return commitSchedulingResult.actions(true);
			}

			if (isCodeUpload()) {
				// If the project contains code, the first code commit in each branch has to be
				// saved so we can skip uploads before the first code commit if skipNonCodeBranches is enabled.
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getCommitDescriptorWithAdjustedTimestamp());
			}

			return processCommitTreeNode(commitTreeNode, commitTree, commitTreeNodeAdjuster);
		} catch (RepositoryNeedsRollbackException e) {
			return createPostTriggerActionsForRollbackException(originalInputCommit, e);
		} catch (StorageException | RepositoryException e) {
			LOGGER.error(e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(
				timestampAdjustmentIndex,
				branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	private Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> createPostTriggerActionsForRollbackException(
			CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException rollbackException) throws StorageException {
		return RepositoryChangeRetrieverUtils.resetCommitTreeWithRollbackAction(
				originalInputCommit, getCommitTreeIndex(),
				null, rollbackException);
	}

	/**
	 * Called when {@link SkipNodesBeforeFirstCodeCommit} skips a node. Can be overridden to do something with the node.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
		// Do nothing
	}

	protected boolean isCodeUpload() {
		return false;
	}

	private Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> processCommitTreeNode(CommitTreeNode commitTreeNode,
																				CommitTree commitTree, ICommitTreeNodeAdjuster commitTreeNodeAdjuster)
			throws StorageException, RepositoryException, RescheduleRequestedException {
		// The node is marked processed before timestamps are adjusted and the tree is persisted,
		// so the persisted state already contains the flag.
		commitTreeNode.setProcessed();
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				commitTreeNodeAdjuster, x -> false,
				this::expandCommitTree, 60);
	}

	/**
	 * Expands the commit node by adding any externally uploaded file states that are missing from it.
	 */
	private CommitTreeExpansionResult expandCommitTree(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		try {
			return expandCommitTreeFromBaseStore(commitTree);
		} catch (StorageException e) {
			throw new RepositoryException("Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns missing file states from the  external upload store.
	 */
	private CommitTreeExpansionResult expandCommitTreeFromBaseStore(IChangeRetrieverCommitTree commitTree)
			throws StorageException, RepositoryNeedsRollbackException {
		List<ParentedCommitDescriptor> commits = getExternalUploadCommits();
		// Stays true only if every commit was skipped, either as already contained or as waiting
		// for its parent. A single attempted addNode marks the tree as not fully expanded.
		boolean exhausted = true;
		List<CommitDescriptor> commitsThatNodesWereAddedFor = new ArrayList<>();
		Set<ICommitTreeNode> addedCommitTreeNodes = new HashSet<>();

		for (ParentedCommitDescriptor commit : commits) {
			String branchName = commit.getBranchName();
			Optional<String> latestContainedRevisionForBranch = commitTree
					.getLatestContainedRevisionForBranch(branchName);

			validateLatestContainedRevisionForBranch(latestContainedRevisionForBranch.orElse(null), commit);

			// Revisions are timestamps stored as strings. With latest revision "1000", a commit at
			// 1000 is skipped and one at 1001 is added. A branch without a revision uses "0", so
			// every positive timestamp counts as new. A non-numeric revision throws
			// NumberFormatException.
			boolean commitHasAlreadyBeenIncludedInPreviousUpload =
					commit.getTimestamp() <= Long.parseLong(latestContainedRevisionForBranch.orElse("0"));
			if (commitHasAlreadyBeenIncludedInPreviousUpload) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			// A commit without a first parent is added as a root with an empty parent list.
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				// A commit whose parent is not in the tree yet is skipped and does not clear
				// exhausted.
				if (!commitTree.nodeExists(parentRevision)) {
					LOGGER.debug("Parent with revision {} on branch {} does not exist in the commit tree (has not " +
									"been processed yet). Skipping for now.",
							parentRevision.getRevision(), parentRevision.getBranchName());
					continue;
				}
				parentRevisions.add(parentRevision);

				// Example: a commit on feature at 500 whose parent is main@400, while feature
				// already contains 450, gets the parents [feature@450, main@400]. This keeps the
				// branch's own history as first parent.
				if (latestContainedRevisionForBranch.isPresent() &&
						!parentRevision.getBranchName().equals(branchName)) {
					// Since we now start a new branch, it needs to be added as first parent
					parentRevisions
							.addFirst(new CommitTreeRevision(latestContainedRevisionForBranch.get(), branchName));
					LOGGER.warn("The branch {} already exists for the commit with the timestamp {} " +
									"and there is a newer revision ({}). Adding this commit as first parent.",
							branchName, commit.getTimestamp(), latestContainedRevisionForBranch.get());
				}
			}

			exhausted = false;

			ICommitTreeNode addedNode = addNode(commitTree, commit, parentRevisions);
			if (addedNode != null) {
				addedCommitTreeNodes.add(addedNode);
			}
			// The commit is recorded even when addNode returned null, so performed-actual-work is
			// also true for uploads that hit an inconsistency.
			commitsThatNodesWereAddedFor.add(commit.getCommit());
		}

		processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);

		return CommitTreeExpansionResult.builder().withFullyExpanded(exhausted)
				.withPerformedActualWork(!commitsThatNodesWereAddedFor.isEmpty()).withAddedNodes(addedCommitTreeNodes)
				.build();
	}

	/**
	 * Hook, empty by default. It receives the commits in upload order and is called even when the
	 * list is empty.
	 */
	protected void processCommitsAfterNodesWereAdded(List<CommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
	}

	/**
	 * Can be overridden to perform clustering-specific validation of the latest contained revision that must be less
	 * than the uploaded commit timestamp.
	 * <p>
	 * The latest contained revision is the revision of the latest upload in this branch that was not skipped.
	 * </p>
	 */
	protected void validateLatestContainedRevisionForBranch(@Nullable String latestContainedRevisionForBranch,
															ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// by default nothing to validate
	}

	/**
	 * Adds a node to the given commit tree.
	 *
	 * @param commit          the commit which has been uploaded
	 * @param parentRevisions commit tree revisions of the parents needed to add the node
	 * @return The node which has been added, or null if none was added
	 */
	protected @Nullable ICommitTreeNode addNode(@NonNull IChangeRetrieverCommitTree commitTree,
												ParentedCommitDescriptor commit, List<CommitTreeRevision> parentRevisions)
			throws StorageException, RepositoryNeedsRollbackException {
		try {
			return commitTree.addNode(toCommitTreeRevision(commit.getCommit()), commit.getTimestamp(),
					parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit {}. "
							+ "External upload occurred on {}. Default branch name is {}.",
					commit, DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()), defaultBranchName, e);
		}

		return null;
	}

	/**
	 * A revision is identified only by timestamp and branch, so two commits with the same
	 * timestamp on one branch map to the same revision.
	 */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		return new CommitTreeRevision(commit.getTimestamp(), commit.getBranchName());
	}

	/**
	 * Gets the already initialized {@link CommitTreeIndex}.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns the IDs of all externally uploaded files since the last time this method was executed.
	 */
	protected abstract List<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException;

	/**
	 * Configures the change trigger for periodic scheduling every 10 minutes (every minute in test mode).
	 *
	 * @return The configured {@link TriggerBuilder} that can still be manipulated.
	 */
	public static TriggerBuilder configurePeriodicTrigger(
			Class<? extends ExternalUploadChangeRetrieverBase> triggerClass) {
		TriggerBuilder changeTrigger = new TriggerBuilder(triggerClass);
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD, getPeriodicSchedulingInterval());
		// Not runnable before the first incremental update
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, 2);
		// Run after completeness analysis
		changeTrigger.setSchedulingParameter(ESchedulingParameter.RUN_POST_BUILD_COMPLETENESS,
				true);
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED);

		// Only the pre-commit retriever keeps normal priority; every other external-upload
		// retriever is scheduled with low priority.
		if (!PreCommitRequestChangeRetriever.class.equals(triggerClass)) {
			changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, true);
		}
		return changeTrigger;
	}

	private static Duration getPeriodicSchedulingInterval() {
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return Duration.ofMinutes(1);
		} else {
			return Duration.ofMinutes(10);
		}
	}
}
