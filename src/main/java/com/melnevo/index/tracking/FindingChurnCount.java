package com.melnevo.index.tracking;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * How the findings of a project changed with a commit.
 *
 * @param commit
 *            the commit
 * @param addedFindings
 *            the number of findings the commit added
 * @param removedFindings
 *            the number of findings the commit removed
 * @param findingsInChangedCode
 *            the number of findings in the code the commit changed
 * @param addedTolerations
 *            the number of findings the commit's author tolerated
 * @param addedFalsePositives
 *            the number of findings the commit's author marked as false positives
 */
public record FindingChurnCount(CommitDescriptor commit, int addedFindings, int removedFindings,
		int findingsInChangedCode, int addedTolerations, int addedFalsePositives) implements Serializable {
}
