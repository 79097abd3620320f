package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionErrorNotification;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionWarningNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitErrorNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ResourceOutsideMappingRootNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.impl.ServerUnknownNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.legacy.MappingRootNotConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoServersConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoProjectNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoServerNotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.util.MelnevoVersion;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

/** Factory for notifications. */
public final class Notifications {

	/** Creates a notification that informs the user that this api is not supported by server. */
	public static INotification<?> apiNotSupported(URI serverUrl, String lowestSupportedServerVersion, String message) {
		return new ApiNotSupportedNotification(serverUrl, lowestSupportedServerVersion, message);
	}

	/** Creates a notification that informs the user that the server version is higher than the plugin version. */
	public static INotification<?> higherServerVersionWarning(URI serverUrl, MelnevoVersion serverVersion,
			MelnevoVersion pluginVersion) {
		return new HigherServerVersionWarningNotification(serverUrl, serverVersion, pluginVersion);
	}

	/** Notification that indicates a general connection problem with the given server. */
	public static INotification<?> connectionError(URI server, EMelnevoServerState state) {
		return new ConnectionErrorNotification(server, state);
	}

	/** Creates a notification for a specific mapping problem. */
	public static INotification<?> mappingProblem(ResourceReference root, MappingProblem problem) {
		// Each problem type maps to exactly one notification class. Only some branches read the
		// problem's own mapping root; the others use the root argument.
		switch (problem.getType()) {
		case RESOURCE_OUTSIDE_MAPPING_ROOT:
			return new ResourceOutsideMappingRootNotification(root);
		case NO_SERVERS_CONFIGURED:
			return new NoServersConfiguredNotification();
		case MAPPING_ROOT_NOT_CONFIGURED:
			// This type and NO_MELNEVO_SERVER, NO_MELNEVO_PROJECT and TOML_CONFIG_INVALID
			// require the problem to carry a mapping root. If it is absent, NoSuchElementException
			// is thrown instead of building a notification without a root.
			return new MappingRootNotConfiguredNotification(
					problem.getMappingRoot().orElseThrow(NoSuchElementException::new));
		case NO_MELNEVO_SERVER:
			return new NoMelnevoServerNotification(problem.getMappingRoot().orElseThrow(NoSuchElementException::new));
		case NO_MELNEVO_PROJECT:
			return new NoMelnevoProjectNotification(problem.getMappingRoot().orElseThrow(NoSuchElementException::new));
		case MELNEVO_SERVER_UNKNOWN:
			// Unlike the cases above, a missing mapping root is allowed here and passed on as
			// null. The first context entry goes along with it.
			return new ServerUnknownNotification(problem.getMappingRoot().orElse(null), problem.getContext(0));
		case NO_MAPPING_FOUND:
			// Uses the root argument, not the problem's mapping root, which this problem type may
			// not have.
			return new NoMappingFoundNotification(root);
		case TOML_CONFIG_INVALID:
			return new TomlConfigInvalidNotification(problem.getMappingRoot().orElseThrow(NoSuchElementException::new),
					problem.getContext(0));
		// Any type without a case above ends here, so a new problem type needs its own case to
		// avoid IllegalArgumentException.
		default:
			throw new IllegalArgumentException("Unknown mapping problem: " + problem);
		}
	}

	/**
	 * Creates all notifications that correspond to errors that occurred during the execution of the Melnevo pre-commit
	 * analysis, both global errors and errors of individual analyzed paths.
	 */
	public static Collection<INotification<?>> preCommitError(PreCommitResult result) {
		// Returns an empty list when there are no errors. Global errors come first, then per-path
		// errors in the order the result lists the paths.
		Collection<INotification<?>> notifications = new ArrayList<>();
		for (PreCommitResult.PreCommitErrorDetail error : result.getGlobalErrorDetails()) {
			notifications.add(
					new PreCommitErrorNotification(error.getType(), error.getMessage(), error.invalidatesResults()));
		}
		for (String analyzedPathWithError : result.getAnalyzedPathsWithErrors()) {
			// The analyzed path itself is not passed on, so a per-path error yields the same kind
			// of notification as a global one.
			for (PreCommitResult.PreCommitErrorDetail e : result.getErrors(analyzedPathWithError)) {
				notifications.add(new PreCommitErrorNotification(e.getType(), e.getMessage(), e.invalidatesResults()));
			}
		}
		return notifications;
	}

	/** Creates a notification that informs the user about a project not having been found. */
	public static INotification<?> projectNotFound(URI serverUrl, String projectId) {
		return new ProjectNotFoundNotification(serverUrl, projectId);
	}

	/**
	 * Creates a notification that informs the user about the URL of the configured Melnevo server not having been
	 * found.
	 */
	public static INotification<?> serverUrlNotFound(URI serverUrl) {
		return new ServerUrlNotFoundNotification(serverUrl);
	}

	/**
	 * Creates a notification that informs the user about a Melnevo (server) branch name being inaccessible.
	 */
	public static INotification<?> melnevoBranchNotFound(URI otherUrl, String projectId, String branchName) {
		return new MelnevoBranchNotFoundNotification(otherUrl, projectId, branchName);
	}

	/** Notification that informs the user about failed URL opening operations. */
	public static INotification<?> failedOpenUris(Collection<URI> failedUris) {
		return new FailedOpenUrisNotification(failedUris);
	}

	/** Notification that informs the user about a check description not having been found. */
	public static INotification<?> checkDescriptionNotFound(String checkName) {
		return new CheckDescriptionNotFoundNotification(checkName);
	}

	/** Notification that informs the user about a timeout while syncing the given SAP system with Melnevo. */
	public static INotification<?> sapMelnevoSyncTimeout(String sapSystemId) {
		return new SapMelnevoSyncTimeoutNotification(sapSystemId);
	}
}
