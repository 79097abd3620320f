package com.melnevo.ide.commons.client;

import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * A client of the product server's service API. It carries both API generations: the older calls take the
 * server with each call ({@link IdeServiceClient}), the newer ones belong to a client made for one server
 * ({@link com.melnevo.ide.commons.client.impl.Melnevo6xIdeServiceClient},
 * {@link com.melnevo.ide.commons.client.impl.LegacyIdeServiceClient}). A client implements one generation; the
 * calls of the other throw {@link UnsupportedOperationException}.
 */
public interface IIdeServiceClient {

	/** Returns the names of the projects. */
	default String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the API version of a legacy server. */
	default ServiceApiInfo getLegacyServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the API versions that the server supports, or <code>null</code> if it predates the version service. */
	default com.melnevo.commons.ServiceApiInfo getServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the findings of the file or folder (not its subfolders). */
	default FindingsWithCount getFindings(String uniformPath, String projectIdOrAlias, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings, ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the findings of the folder and its subfolders. */
	default FindingsWithCount getFindingsRecursive(String uniformPath, String projectIdOrAlias, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the branches of the project. */
	default BranchesInfo getBranches(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Adds the finding to the false-positive or tolerated list and returns the server's answer. */
	default String addFindingBlacklistInfo(String projectIdOrAlias, FindingBlacklistInfo findingBlacklistInfo,
			String branchName, ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the source code of the file at the commit. */
	default String getSourceCode(CommitDescriptor commitDescriptor, String uniformPath, String projectIdOrAlias,
			ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the mappings of the local paths to the project's uniform paths. */
	default ProjectMapping[] calculateProjectMappings(ServerDetails serverDetails, List<String> paths,
			String projectIdOrAlias, String branch) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the file extensions of the project. */
	default Set<String> getFileExtensionsForProject(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns whether the server answers the project list. */
	default boolean canConnect() throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the projects. */
	default Set<PublicProjectId> getProjects() throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the active branches of the project (empty if unknown). */
	default Set<String> getActiveBranches(PublicProjectId projectId) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the default branch of the project, or <code>null</code> if unknown. */
	default String getDefaultBranch(PublicProjectId projectId) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the source code of the file at the commit, or <code>null</code> if unknown. */
	default String getSourceCode(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the findings of the file or folder (not its subfolders). */
	default FindingsWithCount getFindings(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor,
			String baseline, boolean includeChangedCodeFindings) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the findings of the folder and its subfolders. */
	default FindingsWithCount getFindingsRecursive(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Adds the finding to the false-positive or tolerated list and returns the server's answer. */
	default String addFindingBlacklistInfo(PublicProjectId projectId, FindingBlacklistInfo findingBlacklistInfo,
			String branchName) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the mappings of the local paths to the project's uniform paths. */
	default List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, List<String> paths, String branchName) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the file extensions of the project. */
	default Set<String> getFileExtensionsForProject(PublicProjectId projectId) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the languages of the project. */
	default Set<ELanguage> getLanguagesForProject(PublicProjectId projectId) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the commits of the given revision. */
	default List<CommitDescriptor> getCommitsForRevision(PublicProjectId projectId, String revision) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the server's limits of pre-commit uploads. */
	default PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Uploads local changes for a pre-commit analysis on top of the base commit and returns the server's answer. */
	default String uploadPreCommitData(PublicProjectId projectId, CommitDescriptor baseCommit, PreCommitUploadData data) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the findings that the last pre-commit upload adds and removes, if the analysis has a result. */
	default Optional<FindingDelta> getPreCommitResult(PublicProjectId projectId) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the names of the project's baselines. */
	default List<String> getBaselines(PublicProjectId projectId) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the tests that the commit impacts, in the order in which they should run. */
	default List<PrioritizableTest> getTestsImpactedByCommit(PublicProjectId projectId, CommitDescriptor commit,
			String... partitions) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}

	/** Returns the test coverage of the file at the commit, or <code>null</code> if unknown. */
	default LineCoverageInfo getTestCoverage(PublicProjectId projectId, String uniformPath, CommitDescriptor commit) throws ServiceCallException {
		throw new UnsupportedOperationException();
	}
}
