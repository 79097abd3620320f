/*
 * Loads the findings for one IDE resource from a Melnevo server, or from the local findings cache,
 * and passes them to the findings cache service. run delegates to doRun, which first checks the
 * project settings, maps the resource, checks the server connection and resolves the branches.
 * Those checks fill the settings, serverDetails, baseBranch and branchName fields that the later
 * steps read, so they must run before any cache or server access. If a step fails or the task is
 * cancelled, the error callback is called, with the caught ServiceCallException or with null when
 * there is none.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.MappingResult;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.util.MappingUtils;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskErrorCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Retrieves already existing {@link Finding}s for a given {@link IPhysicalResource} from Melnevo.
 */
public class FetchFindingsTask extends TaskBase {

    private static final Logger LOGGER = LogManager.getLogger(FetchFindingsTask.class);

    /**
     * The resource whose findings are loaded; its path also names the task in the constructor.
     */
    protected final IPhysicalResource resource;
    /**
     * When true, the cache lookup is skipped and findings always come from the server.
     */
    private final boolean forceFetch;
    /**
     * When true, findings are fetched and cached under the pre-commit branch, while baseBranch is
     * still used when each finding is built.
     */
    private final boolean usePreCommitBranch;
    private final IServiceRegistry serviceRegistry;
    private final INotificationService notificationService;
    private final IMelnevoServerManager serverManager;
    private final IMelnevoConnectorService connectorService;
    private final IServerStateBroadcastService broadcastService;
    private final ICheckoutFactory checkoutFactory;
    private final IIDEProjectSettingsService settingsManager;

    private final IFindingsCacheService findingsCacheService;

    /**
     * These four fields stay null until performValidationAndMapResource and its helpers fill them
     * during run; loadFindingsFromServer and extractFindingData depend on them being set.
     */
    private IDEProjectSettings settings;
    private NamedServerDetails serverDetails;
    private String branchName;
    private String baseBranch;
    /**
     * Receives null for validation failures and cancellation, and the exception when a
     * ServiceCallException reaches doRun.
     */
    private final ITaskErrorCallback findingsErrorTaskCallback;
    private final INotificationService.ECause causeForFetchingFindings;

    public FetchFindingsTask(IServiceRegistry serviceRegistry, IPhysicalResource resource, boolean forceFetch,
            INotificationService.ECause causeForFetchingFindings, boolean usePreCommitBranch) {
        // The default callback ignores every error.
        this(serviceRegistry, resource, forceFetch, causeForFetchingFindings, usePreCommitBranch, error -> {
        });
    }

    public FetchFindingsTask(IServiceRegistry serviceRegistry, IPhysicalResource resource, boolean forceFetch,
            INotificationService.ECause causeForFetchingFindings, boolean usePreCommitBranch,
            ITaskErrorCallback findingsErrorTaskCallback) {
        super(resource.getPath(), "Loading findings");
        this.resource = resource;
        this.forceFetch = forceFetch;
        this.usePreCommitBranch = usePreCommitBranch;
        this.causeForFetchingFindings = causeForFetchingFindings;
        this.findingsErrorTaskCallback = findingsErrorTaskCallback;
        this.serviceRegistry = serviceRegistry;
        // Each service is looked up once here, so a task keeps the service instances the registry
        // returned at construction time.
        this.notificationService = serviceRegistry.getService(INotificationService.class);
        this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
        this.broadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
        this.settingsManager = serviceRegistry.getService(IIDEProjectSettingsService.class);
        this.findingsCacheService = serviceRegistry.getService(IFindingsCacheService.class);
    }

    @Override
    protected void run() {
        // The finally block in run makes sure traceExit is logged even when doRun throws an
        // unchecked exception.
        LOGGER.traceEntry(null, resource, forceFetch, usePreCommitBranch, causeForFetchingFindings,
                this.findingsErrorTaskCallback);

        try {
            doRun();
        } finally {
            LOGGER.traceExit();
        }
    }

    private void doRun() {
        try {
            MappingResult result = performValidationAndMapResource();
            // A null result means a check failed (Melnevo disabled, mapping failed, server or
            // branch invalid, or cancelled), so nothing is loaded.
            if (result == null) {
                findingsErrorTaskCallback.error(null);
                return;
            }
            // Folders always go to the server, and so does any forced fetch. The cache is read
            // under the branch that validation resolved.
            if (!forceFetch && !resource.isFolder()) {
                // Only use the cache if we are not forced to update and the
                // given physical resource is not a folder.
                List<Finding> findings = findingsCacheService.getFindings(branchName, resource.toReference());
                // Null means there is no cache entry; an empty list counts as a cache hit and
                // stops the server query.
                if (findings != null) {
                    LOGGER.debug("Using cached {} findings for {}.", findings.size(), resource);
                    // The cached list is handed to updateFindings again, the same call the server
                    // path ends with, so both paths finish the same way.
                    findingsCacheService.updateFindings(branchName, resource.toReference(), findings);
                    return;
                }
            }
            // Reached for folders, forced fetches and cache misses; the successful mapping
            // supplies the project name and uniform path for the query.
            loadFindingsFromServer(result.getMappedResource().get());
        } catch (ServiceCallException e) {
            // Covers failures from mapping, the connection check and the findings query;
            // validateBranchName catches its own failures instead.
            LOGGER.catching(e);
            findingsErrorTaskCallback.error(e);
            notificationService.showConnectionError(e.getMessage());
        }
    }

    private MappingResult performValidationAndMapResource() throws ServiceCallException {
        settings = settingsManager.getSettings(resource.getIDEProject().get());
        // When Melnevo is disabled, the task stops without showing any message.
        if (!settings.isMelnevoEnabled()) {
            return null;
        }
        MappingResult result = MappingUtils.mapResource(serviceRegistry, resource);
        if (!result.isSuccessful()) {
            notificationService.showFailedMappingMessage(causeForFetchingFindings, resource, result);
            findingsErrorTaskCallback.error(null);
            return null;
        }
        // The order matters: validateAndUpdateConnectionState sets serverDetails, which
        // validateBranchName needs, and short-circuiting skips the branch lookup when the server
        // is not usable. Cancellation is checked last.
        if (!validateAndUpdateConnectionState() || !validateBranchName() || isCancelRequested()) {
            findingsErrorTaskCallback.error(null);
            return null;
        }

        return result;
    }

    private void loadFindingsFromServer(MappedResource mappedResource) throws ServiceCallException {
        // Cancellation is checked before and after the network call, so a cancelled task never
        // writes to the cache.
        if (isCancelRequested()) {
            findingsErrorTaskCallback.error(null);
            return;
        }
        LOGGER.debug("Fetching findings from server for {}", mappedResource);

        // The query always targets the latest commit of branchName, which is the pre-commit branch
        // when usePreCommitBranch is set.
        CommitDescriptor commit = CommitDescriptor.latestOnBranch(branchName);
        List<TrackedFinding> findingDtos = connectorService.getFindings(serverDetails,
                new PublicProjectId(mappedResource.getProjectName()), mappedResource.getUniformPath(), commit, true)
                .getFindings();
        LOGGER.debug("Got {} findings.", findingDtos.size());

        if (isCancelRequested()) {
            findingsErrorTaskCallback.error(null);
            return;
        }

        // Findings that cannot be resolved to a local resource, or that cannot be extracted, are
        // dropped. For example, five DTOs with one path outside the IDE project give four
        // findings.
        List<Finding> findings = findingDtos.stream().map(
                dto -> extractFindingData(resource.getIDEProject().get(), mappedResource, baseBranch, dto)).filter(
                Optional::isPresent).map(Optional::get).collect(Collectors.toList());

        // The cache key is branchName and the requested resource, even for a folder whose findings
        // lie in files beneath it.
        findingsCacheService.updateFindings(branchName, resource.toReference(), findings);
    }

    private Optional<Finding> extractFindingData(IIDEProject ideProject, MappedResource mappedResource,
            String baseBranch, TrackedFinding findingDto) {
        // The finding's own uniform path is used rather than the mapped resource's, because for a
        // folder each finding can point at a different file.
        String uniformPath = findingDto.getLocation().getUniformPath();
        // The project settings are read again for every finding, not taken from the settings
        // field.
        Optional<ResourceReference> localResource = IIDEProjectSettingsService.resolveUniformPath(ideProject, uniformPath,
                settingsManager.getSettings(ideProject));
        if (!localResource.isPresent()) {
            return Optional.empty();
        }

        String serverId = serverDetails.getSymbolicName();
        String projectName = mappedResource.getProjectName();
        // The remote reference uses branchName, while the finding itself is built with baseBranch.
        RemoteResourceReference remoteResource = RemoteResourceReference.forFile(serverId, projectName, branchName,
                UniformPathCompatibilityUtil.convert(uniformPath));
        Optional<Finding> finding = FindingUtils.extractFinding(findingDto, baseBranch, localResource.get(), remoteResource);
        if (!finding.isPresent()) {
            LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
        }
        return finding;
    }

    private boolean validateAndUpdateConnectionState() throws ServiceCallException {
        // Without a configured server the check fails and no notification is shown.
        Optional<String> server = settings.getMelnevoServer();
        if (!server.isPresent()) {
            return false;
        }

        serverDetails = serverManager.getServer(server.get());

        // A known REACHABLE state passes. Any other known state is reported and fails. With no
        // known state, a live canConnect check decides, and its result is returned without a
        // report.
        Optional<EMelnevoServerState> optionalServerState = broadcastService.getServerState(serverDetails);
        if (optionalServerState.isPresent()) {
            EMelnevoServerState currentState = optionalServerState.get();
            if (currentState == EMelnevoServerState.REACHABLE) {
                return true;
            }

            reportChangeOfState(currentState);
        } else {
            return serviceRegistry.getService(IMelnevoConnectorService.class).canConnect(serverDetails);
        }

        return false;
    }

    private void reportChangeOfState(EMelnevoServerState state) {
        // Every message starts with the UNREACHABLE description. For NOT_AUTHENTICATED it is
        // followed by " Incorrect credentials. " and that state's own description.
        String message = EMelnevoServerState.UNREACHABLE.getDescription();
        switch (state) {
        case NOT_AUTHENTICATED:
            notificationService
                    .reportUserFriendlyWarning(message + " Incorrect credentials. " + state.getDescription());
            break;
        case API_VERSION_MISMATCH:
        case NOT_CONFIGURED:
            notificationService.reportUserFriendlyWarning(message + state.getDescription());
            break;
        case UNREACHABLE:
        default:
            notificationService.showConnectionError(message + " Server -> " + settings.getMelnevoServer());
            break;
        }
    }

    private boolean validateBranchName() {
        // Without a configured Melnevo project the branch check fails silently.
        Optional<String> melnevoProject = settings.getMelnevoProject();
        if (!melnevoProject.isPresent()) {
            return false;
        }
        try {
            // The primary branch is null when checkout data gives none; the server then validates
            // that value and returns the branch used as baseBranch.
            String primaryBranch = CheckoutUtils.getPrimaryBranch(checkoutFactory, resource).orElse(null);
            baseBranch = connectorService.getValidatedBranch(serverDetails, new PublicProjectId(melnevoProject.get()),
                    primaryBranch);

            // Only branchName switches to the pre-commit branch; baseBranch stays the validated
            // branch.
            if (usePreCommitBranch) {
                branchName = PreCommitUtils.getPreCommitBranch(serverDetails);
            } else {
                branchName = baseBranch;
            }
            return true;
        } catch (ServiceCallException e) {
            // The failure is handled here and never reaches doRun's catch block: a connection
            // error is shown, false is returned, and the caller then calls the callback with null.
            LOGGER.catching(e);
            notificationService.showConnectionError(e.getMessage());
        }

        return false;
    }
}
