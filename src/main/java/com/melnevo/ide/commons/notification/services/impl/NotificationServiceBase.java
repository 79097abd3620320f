package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.MappingResult;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionErrorNotification;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionWarningNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitErrorNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ResourceOutsideMappingRootNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.impl.ServerUnknownNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.legacy.MappingRootNotConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoProjectNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoServerNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoServersConfiguredNotification;
import com.melnevo.ide.commons.notification.services.INotificationMemory;
import com.melnevo.ide.commons.notification.services.INotificationService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Base of the IDEs' notification services: hands each notification to the report method for its type. */
public abstract class NotificationServiceBase implements INotificationService {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Remembers the problems shown for automatic actions. */
	private final INotificationMemory memory;

	/** Constructor. */
	protected NotificationServiceBase(INotificationMemory memory) {
		this.memory = memory;
	}

	/** {@inheritDoc} */
	@Override
	public void showNotification(INotification<?> notification) {
		notification.reportTo(this);
	}

	/** {@inheritDoc} */
	@Override
	public void showConnectionError(String message) {
		reportConnectionError(new ConnectionErrorNotification(message));
	}

	/** {@inheritDoc} */
	@Override
	public void showFailedMappingMessage(ECause cause, IPhysicalResource resource, MappingResult result) {
		MappingProblem problem = result.getProblem().orElseThrow();
		if (cause == ECause.USER_REQUEST || memory.remember(problem.toString())) {
			showNotification(Notifications.mappingProblem(resource.toReference(), problem));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void reportUserFriendlyWarning(String message) {
		LOGGER.warn(message);
	}

	/** Reports an error of the pre-commit analysis. */
	public abstract void reportPreCommitError(PreCommitErrorNotification notification);

	/** Reports that the server's URL was not found. */
	public abstract void reportServerUrlNotFound(ServerUrlNotFoundNotification notification);

	/** Reports a connection error. */
	public abstract void reportConnectionError(ConnectionErrorNotification notification);

	/** Reports an API that the server does not support. */
	public abstract void reportApiNotSupported(ApiNotSupportedNotification notification);

	/** Reports a server newer than the plug-in. */
	public abstract void reportHigherServerVersionWarning(HigherServerVersionWarningNotification notification);

	/** Reports an unknown project. */
	public abstract void reportProjectNotFound(ProjectNotFoundNotification notification);

	/** Reports an unknown branch. */
	public abstract void reportMelnevoBranchNotFound(MelnevoBranchNotFoundNotification notification);

	/** Reports a resource outside every mapping root. */
	public abstract void reportResourceOutsideMappingRoot(ResourceOutsideMappingRootNotification notification);

	/** Reports a mapping that names an unknown server. */
	public abstract void reportServerUnknown(ServerUnknownNotification notification);

	/** Reports a resource that no mapping covers. */
	public abstract void reportNoMappingFound(NoMappingFoundNotification notification);

	/** Reports an invalid TOML configuration. */
	public abstract void reportTomlConfigInvalid(TomlConfigInvalidNotification notification);

	/** Reports URIs that could not be opened. */
	public abstract void reportFailedOpenUris(FailedOpenUrisNotification notification);

	/** Reports a missing check description. */
	public abstract void reportCheckDescriptionNotFound(CheckDescriptionNotFoundNotification notification);

	/** Reports that no server is configured. */
	public abstract void reportNoServerConfigured(NoServersConfiguredNotification notification);

	/** Reports a timeout while syncing an SAP system. */
	public abstract void reportSapMelnevoSyncTimeout(SapMelnevoSyncTimeoutNotification notification);

	/** Reports a project without Melnevo configuration. */
	public abstract void reportMappingRootNotConfigured(MappingRootNotConfiguredNotification notification);

	/** Reports a mapping without server. */
	public abstract void reportNoMelnevoServer(NoMelnevoServerNotification notification);

	/** Reports a mapping without project. */
	public abstract void reportNoMelnevoProject(NoMelnevoProjectNotification notification);
}
