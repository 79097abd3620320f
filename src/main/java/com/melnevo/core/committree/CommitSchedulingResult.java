package com.melnevo.core.committree;

import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Commits of a commit tree to schedule for analysis.
 *
 * @param index
 *            the index of the tree, which records the scheduled commits
 * @param commits
 *            the commits, in the order to analyze them
 */
public record CommitSchedulingResult(CommitTreeIndex index, List<CommitDescriptor> commits) {

	/**
	 * Returns the actions that schedule the commits once the change retriever has finished.
	 *
	 * @param asOneAction
	 *            whether all commits are scheduled by one action (a full rescan) rather than one action each
	 */
	public Collection<IChangeRetrieverPostTriggerAction> actions(boolean asOneAction) {
		if (asOneAction) {
			return List.of(indexLayer -> index.addScheduledCommits(commits));
		}
		return commits.stream().<IChangeRetrieverPostTriggerAction>map(
				commit -> indexLayer -> index.addScheduledCommits(List.of(commit))).toList();
	}
}
