package com.melnevo.ide.commons.findings.tasks;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionService;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.ILegacyResourceMapping;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.MappingResult;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.mappings.services.LegacyResourceMappingService;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.stubs.productserver.ProductServerStandIn;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

/**
 * Tests the plug-in's tasks against the product-server stand-in, with the plug-in's common services and the IDE's
 * side (project, files, cache, notifications) kept in memory.
 */
class IdeTasksTest {

	/** The stand-in. */
	private ProductServerStandIn standIn;

	/** The project's root folder, whose "src" folder is mapped to "src" of the stand-in's project "shop". */
	private Path root;

	/** The cached findings by resource, on the stand-in's branch "main". */
	private final Map<ResourceReference, List<Finding>> cache = new HashMap<>();

	/** What the notification service was told. */
	private final List<Object> notifications = new ArrayList<>();

	/** The registry of the services used. */
	private final EclipseServiceRegistry registry = EclipseServiceRegistry.getInstance();

	/** Starts the stand-in and registers the services. */
	@BeforeEach
	void setUp(@TempDir Path folder) throws IOException {
		root = folder.resolve("shop");
		Files.writeString(Files.createDirectories(root.resolve("src")).resolve("A.java"),
				"package a;\nimport java.util.*;\nclass A { }\n");
		Files.writeString(root.resolve("notes.txt"), "outside the mapped folder");
		standIn = new ProductServerStandIn(0, "alice", "key", new PreCommitServerLimits(2, 1000), List.of(root));
		standIn.start();
		NamedServerDetails server = new NamedServerDetails("stand-in", standIn.getUrl(), "alice", "key");
		IDEProjectSettings settings = new IDEProjectSettings(true, server.getUrl(), "shop", "src", "src");
		// One broadcast instance is shared by the connector and the mapping service, so both see
		// the same server states.
		IServerStateBroadcastService broadcast = new ServerStateBroadcastService();
		IMelnevoServerManager serverManager = new IMelnevoServerManager() {

			@Override
			public Set<String> getAllServerUrls() {
				return Set.of(server.getUrl());
			}

			@Override
			public NamedServerDetails getNamedServerDetails(String url) {
				return server;
			}

			@Override
			public NamedServerDetails getServer(String nameOrUrl) {
				return server;
			}
		};
		// Every resource is placed in the one project, and readContents gives no contents for any
		// resource.
		IResourceResolutionService resolution = new IResourceResolutionService() {

			@Override
			public Optional<IIDEProject> getContainingProject(ResourceReference resource) {
				return Optional.of(project());
			}

			@Override
			public Optional<String> readContents(ResourceReference resource) {
				return Optional.empty();
			}
		};
		registry.registerService(IServerStateBroadcastService.class, broadcast);
		registry.registerService(IMelnevoServerManager.class, serverManager);
		registry.registerService(IMelnevoConnectorService.class, new MelnevoConnectorService(broadcast));
		// Every project gets the same settings.
		registry.registerService(IIDEProjectSettingsService.class, project -> settings);
		registry.registerService(ICheckoutFactory.class, resource -> Optional.empty());
		// getMapping is overridden so the legacy mapping service maps through the settings-based
		// mapping built below.
		registry.registerService(IResourceMappingService.class,
				new LegacyResourceMappingService(resolution, serverManager, broadcast) {

					@Override
					protected ILegacyResourceMapping getMapping(IIDEProject ideProject) {
						return mapping(settings);
					}
				});
		registry.registerService(IFindingsCacheService.class, new IFindingsCacheService() {

			@Override
			public List<Finding> getFindings(String branch, ResourceReference resource) {
				// Entries are stored without their branch, so the cache answers only for main and
				// gives null for any other branch.
				return "main".equals(branch) ? cache.get(resource) : null;
			}

			@Override
			public void updateFindings(String branch, ResourceReference resource, List<Finding> findings) {
				// The branch is ignored on write, so each resource keeps one entry, overwritten by
				// every update.
				cache.put(resource, findings);
			}
		});
		registry.registerService(INotificationService.class, new INotificationService() {

			@Override
			public void showNotification(INotification<?> notification) {
				notifications.add(notification);
			}

			@Override
			public void showConnectionError(String message) {
				notifications.add(message);
			}

			@Override
			public void showFailedMappingMessage(ECause cause, IPhysicalResource resource, MappingResult result) {
				// The result's mapping problem becomes a notification, which the outside-mapping
				// test expects to be a NoMappingFoundNotification; get assumes a failed result
				// always holds a problem.
				notifications.add(Notifications.mappingProblem(resource.toReference(), result.getProblem().get()));
			}

			@Override
			public void reportUserFriendlyWarning(String message) {
				notifications.add(message);
			}
		});
		// Check descriptions are recorded as "name: description" strings, the form
		// fetchCheckDescription asserts on.
		registry.registerService(ICheckDescriptionService.class,
				(checkName, description) -> notifications.add(checkName + ": " + description));
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	/** Returns the legacy mapping by the settings. */
	private static ILegacyResourceMapping mapping(IDEProjectSettings settings) {
		// map resolves the relative path against the mapping root and asks
		// IIDEProjectSettingsService for the mapped resource, giving a success with its project
		// and uniform path, or a no-mapping failure.
		return new ILegacyResourceMapping() {

			@Override
			public boolean isMelnevoEnabled() {
				return settings.isMelnevoEnabled();
			}

			@Override
			public String getMelnevoServer() {
				// The settings in setUp are built with a server and a project, so get finds a
				// value here.
				return settings.getMelnevoServer().get();
			}

			@Override
			public String getMelnevoProject() {
				return settings.getMelnevoProject().get();
			}

			@Override
			public ResourceMappingResult map(URI serverUrl, ResourceReference mappingRoot, String relativePath) {
				return IIDEProjectSettingsService
						.getMappedResource(ResourceReference.forFile(mappingRoot.toPath().resolve(relativePath).toUri()),
								mappingRoot, settings)
						.map(mapped -> ResourceMappingResult.success(serverUrl, mapped.getProjectName(),
								mapped.getUniformPath()))
						.orElseGet(() -> ResourceMappingResult.failure(MappingProblem.noMappingFound()));
			}
		};
	}

	/** Returns the project. */
	private IIDEProject project() {
		// Builds a new project object on each call, named shop and rooted at root.
		return new IIDEProject() {

			@Override
			public String getName() {
				return "shop";
			}

			@Override
			public IPhysicalResource getRootDirectory() {
				return resource(root);
			}

			@Override
			public Object getProject() {
				return root;
			}
		};
	}

	/** Returns the resource of the path in the project. */
	private IPhysicalResource resource(Path path) {
		return new IPhysicalResource() {

			@Override
			public Path getPath() {
				return path;
			}

			@Override
			public boolean isFolder() {
				// Read from disk on each call, so toReference gives a folder reference only for an
				// existing directory.
				return Files.isDirectory(path);
			}

			@Override
			public ResourceReference toReference() {
				return isFolder() ? ResourceReference.forFolder(path.toUri()) : ResourceReference.forFile(path.toUri());
			}

			@Override
			public Optional<IIDEProject> getIDEProject() {
				return Optional.of(project());
			}
		};
	}

	/** The findings of a mapped file are fetched into the cache, located at the local file and the server's. */
	@Test
	void fetchFindingsOfMappedFile() {
		IPhysicalResource file = resource(root.resolve("src/A.java"));
		// true forces a fetch from the server rather than from the cache; the last argument stays
		// false for every task here.
		new FetchFindingsTask(registry, file, true, INotificationService.ECause.USER_REQUEST, false).start();

		// The task stores findings under the file's reference, which equals this one since both
		// come from the same path.
		List<Finding> findings = cache.get(file.toReference());
		assertThat(notifications).isEmpty();
		assertThat(findings).extracting(Finding::getCheckName).contains("No star imports");
		// The first cached finding carries the local file, the remote path src/A.java through the
		// src-to-src mapping, and the base branch main.
		Finding finding = findings.getFirst();
		assertThat(finding.getLocalResource()).isEqualTo(file.toReference());
		assertThat(finding.getRemoteResource().getUniformPath().toString()).isEqualTo("src/A.java");
		assertThat(finding.getBaseBranch()).isEqualTo("main");
	}

	/** A fetch that is not forced takes the file's findings cached on its branch, without asking the server. */
	@Test
	void fetchTakesCachedFindingsOfBranch() {
		IPhysicalResource file = resource(root.resolve("src/A.java"));
		// An empty list cached for main counts as a hit; had the task asked the server, it would
		// have stored the star import finding instead.
		cache.put(file.toReference(), List.of());
		new FetchFindingsTask(registry, file, false, INotificationService.ECause.USER_REQUEST, false).start();

		assertThat(cache.get(file.toReference())).isEmpty();
	}

	/** A file outside the mapped folder is not fetched; the user is told that no mapping covers it. */
	@Test
	void fileOutsideMappingGivesNotification() {
		IPhysicalResource file = resource(root.resolve("notes.txt"));
		// notes.txt lies outside src, so the mapping fails.
		new FetchFindingsTask(registry, file, true, INotificationService.ECause.USER_REQUEST, false).start();

		// Nothing is cached, and the mapping notification is the only one sent.
		assertThat(cache).isEmpty();
		assertThat(notifications).singleElement().isInstanceOfSatisfying(NoMappingFoundNotification.class,
				notification -> assertThat(notification.getResource()).isEqualTo(file.toReference()));
	}

	/** The description of a finding's check comes from its server; an unknown check gives a notification. */
	@Test
	void fetchCheckDescription() {
		IPhysicalResource file = resource(root.resolve("src/A.java"));
		new FetchFindingsTask(registry, file, true, INotificationService.ECause.USER_REQUEST, false).start();
		// A forced fetch supplies the star import finding, so its check name is one the server
		// knows.
		Finding finding = cache.get(file.toReference()).stream()
				.filter(candidate -> candidate.getCheckName().equals("No star imports")).findFirst().get();

		new FetchCheckDescriptionTask(registry, finding).start();
		// A copy of that finding's location and resources, but naming a check the server does not
		// know, to reach the not-found case.
		Finding unknown = new Finding("x", "m", "No such check", "", "", Finding.EAssessment.RED, "main",
				finding.getPrimaryLineRange(), finding.getLocalResource(), finding.getRemoteResource());
		new FetchCheckDescriptionTask(registry, unknown).start();

		// "No star imports: " is 17 characters, so a size above 20 means some description text
		// follows the prefix.
		assertThat(notifications).hasSize(2);
		assertThat(notifications.get(0).toString()).startsWith("No star imports: ").hasSizeGreaterThan(20);
		assertThat(notifications.get(1)).isInstanceOfSatisfying(CheckDescriptionNotFoundNotification.class,
				notification -> assertThat(notification.getCheckId()).isEqualTo("No such check"));
	}
}
