package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The IDE's connection to the product servers: each call goes to the named server and updates its known state. */
public interface IMelnevoConnectorService {

	/** Returns whether the server answers the project list. */
	boolean canConnect(NamedServerDetails server) throws ServiceCallException;

	/** Returns the findings of the file or folder, with those of its subfolders if asked. */
	FindingsWithCount getFindings(NamedServerDetails server, PublicProjectId melnevoProject, UniformPath uniformPath,
			CommitDescriptor commit, boolean includeSubpaths) throws ServiceCallException;

	/** Returns the mappings of the local paths to the project's uniform paths. */
	List<ProjectMapping> getProjectMappings(NamedServerDetails server, PublicProjectId melnevoProject,
			String branchName, List<String> relativePaths) throws ServiceCallException;

	/** Returns the languages of the project. */
	Set<ELanguage> getLanguagesForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Returns the file extensions of the project. */
	Set<String> getFileExtensionsForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Adds the finding to the false-positive or tolerated list. */
	String addFindingBlacklistInfo(NamedServerDetails server, PublicProjectId melnevoProject, String branchName,
			FindingBlacklistInfo blacklistInfo) throws ServiceCallException;

	/** Returns the projects. */
	Set<PublicProjectId> getProjects(NamedServerDetails server) throws ServiceCallException;

	/** Returns the active branches of the project. */
	Set<String> getBranches(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException;

	/** Returns the default branch of the project, or <code>null</code> if unknown. */
	String getDefaultBranch(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException;

	/** Returns the source code of the file at the commit. */
	String getSourceCode(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException;

	/** Returns the commits of the local revision. */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, PublicProjectId melnevoProject,
			RevisionDescriptor revisionDescriptor) throws ServiceCallException;

	/** Returns the server's limits of pre-commit uploads. */
	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException;

	/** Uploads local changes for a pre-commit analysis on top of the base commit. */
	String uploadPreCommitData(NamedServerDetails server, PublicProjectId melnevoProject, CommitDescriptor baseCommit,
			Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths)
			throws ServiceCallException;

	/** Returns the findings that the last pre-commit upload adds and removes, if there is a result. */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Returns the names of the project's baselines. */
	List<String> getBaselines(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException;

	/** Returns the tests that the commit impacts. */
	List<PrioritizableTest> getTestsImpactedByCommit(NamedServerDetails server, PublicProjectId melnevoProject,
			CommitDescriptor commit, String... partitions) throws ServiceCallException;

	/** Returns the test coverage of the file at the commit. */
	LineCoverageInfo getTestCoverage(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException;

	/**
	 * Returns the given branch if the project has it, else the project's default branch (also when no branch is
	 * given).
	 *
	 * @throws ServiceCallException if the call fails or the project has neither branch
	 */
	default String getValidatedBranch(NamedServerDetails server, PublicProjectId melnevoProject, String branch)
			throws ServiceCallException {
		if (branch != null && getBranches(server, melnevoProject).contains(branch)) {
			return branch;
		}
		String defaultBranch = getDefaultBranch(server, melnevoProject);
		if (defaultBranch == null) {
			throw new ServiceCallException("Project " + melnevoProject + " has no branch " + branch
					+ " and no default branch.");
		}
		return defaultBranch;
	}

	/** Returns the description of the check with the given name, or <code>null</code> if the server knows none. */
	default String getCheckDescription(NamedServerDetails server, String checkName) throws ServiceCallException {
		return HttpRequest.with(server, HttpRequest.get(IDeserializationFormat.asPlainText(),
				ServiceClientUris.getGlobal("check-descriptions", server, checkName)));
	}
}
