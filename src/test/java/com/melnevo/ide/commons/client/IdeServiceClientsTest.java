package com.melnevo.ide.commons.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnevo.ide.commons.client.impl.LegacyIdeServiceClient;
import com.melnevo.ide.commons.client.impl.Melnevo6xIdeServiceClient;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.stubs.productserver.ProductServerStandIn;

import java.io.IOException;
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests the IDE's service clients against the product-server stand-in. */
class IdeServiceClientsTest {

	/** The project. */
	private static final PublicProjectId PROJECT = new PublicProjectId("shop");

	/** A file with a star import (line 2) and a printStackTrace call (line 3). */
	private static final String FILE = "src/A.java";

	/** The latest commit of the default branch. */
	private static final CommitDescriptor HEAD = CommitDescriptor.latestOnBranch("main");

	/** The stand-in. */
	private ProductServerStandIn standIn;

	/** Starts the stand-in on the project folder <code>shop</code>. */
	@BeforeEach
	void startStandIn(@TempDir Path folder) throws IOException {
		Path file = Files.createDirectories(folder.resolve("shop/src")).resolve("A.java");
		// Changing these lines shifts the expected findings and the location asserted as FILE:2-2
		// below.
		Files.writeString(file, "package a;\nimport java.util.*;\n"
				+ "class A { void f() { try { } catch (Exception e) { e.printStackTrace(); } } }\n");
		// alice with key key are the credentials the tests treat as valid; every test that uses
		// the key other expects a failure.
		standIn = new ProductServerStandIn(0, "alice", "key", new PreCommitServerLimits(2, 1000),
				List.of(folder.resolve("shop")));
		standIn.start();
	}

	/** Stops the stand-in. */
	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	/** Returns the check names of the findings. */
	private static List<String> checks(FindingsWithCount findings) {
		// The order is kept as the server returns it, so containsExactly checks the order of the
		// findings too.
		return findings.getFindings().stream().map(TrackedFinding::getCheckName).toList();
	}

	/**
	 * Projects, branches, a file's findings, one marked false positive, none for a file the server lacks, and a wrong
	 * key, through the connector.
	 */
	@Test
	void connectorServiceWithCurrentClient() throws ServiceCallException {
		// Records the latest state per symbolic server name, so each server's final state can be
		// checked after the calls.
		Map<String, EMelnevoServerState> states = new HashMap<>();
		MelnevoConnectorService connector = new MelnevoConnectorService(new IServerStateBroadcastService() {
			@Override
			public void updateServerState(NamedServerDetails server, EMelnevoServerState state) {
				states.put(server.getSymbolicName(), state);
			}

			@Override
			public Optional<EMelnevoServerState> getServerState(NamedServerDetails server) {
				return Optional.ofNullable(states.get(server.getSymbolicName()));
			}
		});
		NamedServerDetails server = new NamedServerDetails("good", standIn.getUrl(), "alice", "key");
		assertThat(connector.getProjects(server)).containsExactly(PROJECT);
		assertThat(connector.getBranches(server, PROJECT)).containsExactly("main");
		// An unknown branch is expected to fall back to main, the project's only branch.
		assertThat(connector.getValidatedBranch(server, PROJECT, "unknown")).isEqualTo("main");

		FindingsWithCount findings = connector.getFindings(server, PROJECT, UniformPath.parse(FILE), HEAD, false);
		assertThat(checks(findings)).containsExactly("No star imports", "Call to printStackTrace()");
		assertThat(findings.getFindings().getFirst().getLocation().toString()).isEqualTo(FILE + ":2-2");
		// Marking it a false positive on branch main keeps it out of the findings of later
		// queries.
		connector.addFindingBlacklistInfo(server, PROJECT, "main",
				new FindingBlacklistInfo(findings.getFindings().getFirst().getId(), EFindingBlacklistType.FALSE_POSITIVE));
		// Querying the folder src still covers src/A.java; the star import now shows up only in
		// getFalsePositivesCount.
		findings = connector.getFindings(server, PROJECT, UniformPath.parse("src"), HEAD, true);
		assertThat(checks(findings)).containsExactly("Call to printStackTrace()");
		assertThat(findings.getFalsePositivesCount()).isEqualTo(1);
		// A path the server does not have gives an empty result rather than an exception.
		assertThat(checks(connector.getFindings(server, PROJECT, UniformPath.parse("src/Nope.java"), HEAD, false)))
				.isEmpty();
		// The successful calls left the good server marked REACHABLE.
		assertThat(states).containsEntry("good", EMelnevoServerState.REACHABLE);

		NamedServerDetails wrongKey = new NamedServerDetails("wrong", standIn.getUrl(), "alice", "other");
		// The wrong key makes canConnect throw, and the connector records NOT_AUTHENTICATED under
		// that server's name.
		assertThatThrownBy(() -> connector.canConnect(wrongKey)).isInstanceOf(ServiceCallException.class);
		assertThat(states).containsEntry("wrong", EMelnevoServerState.NOT_AUTHENTICATED);
	}

	/** The same with the legacy client on the legacy URLs, whose answers are XML. */
	@Test
	void legacyClient() throws ServiceCallException {
		// create takes a function that builds the HTTP client from the server details; the
		// wrong-key case below shows that create itself already calls the server, since it fails
		// there.
		IIdeServiceClient client = LegacyIdeServiceClient.create(new ServerDetails(standIn.getUrl(), "alice", "key"),
				ServiceClientUtils::getHttpClient);
		assertThat(client.getProjects()).containsExactly(PROJECT);
		assertThat(client.getDefaultBranch(PROJECT)).isEqualTo("main");
		FindingsWithCount findings = client.getFindings(PROJECT, FILE, HEAD, null, false);
		assertThat(checks(findings)).containsExactly("No star imports", "Call to printStackTrace()");
		// This time the second finding, the printStackTrace call, is marked TOLERATED, so only the
		// star import remains afterwards.
		client.addFindingBlacklistInfo(PROJECT,
				new FindingBlacklistInfo(findings.getFindings().get(1).getId(), EFindingBlacklistType.TOLERATED), "main");
		assertThat(checks(client.getFindings(PROJECT, FILE, HEAD, null, false))).containsExactly("No star imports");
		// A file the project lacks gives null source code.
		assertThat(client.getSourceCode(PROJECT, "src/B.java", HEAD)).isNull();

		ServerDetails wrongKey = new ServerDetails(standIn.getUrl(), "alice", "other");
		// The failure of create is turned back into a server state, which must be
		// NOT_AUTHENTICATED.
		assertThatThrownBy(() -> LegacyIdeServiceClient.create(wrongKey, ServiceClientUtils::getHttpClient))
				.satisfies(e -> assertThat(MelnevoConnectorUtils.deduceServerStateFromException(
						(ServiceCallException) e)).isEqualTo(EMelnevoServerState.NOT_AUTHENTICATED));
	}

	/** A pre-commit upload gives the findings that the new content adds and removes. */
	@Test
	void preCommitUploadAndResult() throws ServiceCallException {
		NamedServerDetails server = new NamedServerDetails("good", standIn.getUrl(), "alice", "key");
		// This broadcast service ignores updates and knows no state, since server states are not
		// checked in this test.
		MelnevoConnectorService connector = new MelnevoConnectorService(new IServerStateBroadcastService() {
			@Override
			public void updateServerState(NamedServerDetails server, EMelnevoServerState state) {
				// not followed
			}

			@Override
			public Optional<EMelnevoServerState> getServerState(NamedServerDetails server) {
				return Optional.empty();
			}
		});
		// Before any upload there is no pre-commit result.
		assertThat(connector.fetchPreCommitResult(server, PROJECT)).isEmpty();
		// The new content swaps java.util.* for java.io.* and drops the catch block, while the
		// empty set passes no further paths.
		connector.uploadPreCommitData(server, PROJECT, HEAD,
				Map.of(UniformPath.parse(FILE), "package a;\nimport java.io.*;\nclass A { }\n"), Set.of());
		assertThat(connector.fetchPreCommitResult(server, PROJECT)).hasValueSatisfying(delta -> {
			assertThat(delta.getAddedFindings()).singleElement().hasToString(FILE + ":2-2: [No star imports] "
					+ "Do not use star import: java.io.* (" + delta.getAddedFindings().getFirst().getId() + ")");
			assertThat(delta.getRemovedFindings()).extracting(TrackedFinding::getCheckName)
					.containsExactly("No star imports", "Call to printStackTrace()");
		});
	}

	/** Findings requests run with twice the configured timeout, in the legacy and the 6.x client. */
	@Test
	void findingsWithDoubledTimeout() throws ServiceCallException {
		// Records each timeout the client factory is asked for, so the last entry is the one used
		// for the findings request.
		List<Integer> timeouts = new ArrayList<>();
		IServiceCallFunction<ServerDetails, org.apache.http.impl.client.CloseableHttpClient> clients = server -> {
			timeouts.add(server.getTimeoutSeconds());
			return ServiceClientUtils.getHttpClient(server);
		};
		// 30 seconds are configured, so the findings request must ask for 60.
		ServerDetails server = new ServerDetails(standIn.getUrl(), "alice", "key", 30);
		LegacyIdeServiceClient.create(server, clients).getFindings(PROJECT, FILE, HEAD, null, false);
		assertThat(timeouts).endsWith(60);
		Melnevo6xIdeServiceClient.create(server, clients).getFindings(PROJECT, FILE, HEAD, null, false);
		// endsWith checks the newest entry, so the 6.x client must also have asked for 60 after
		// the legacy client's entries.
		assertThat(timeouts).endsWith(60);
	}

	/** A server below API version 7 is asked for project mappings by GET, still only for the given project. */
	@Test
	void projectMappingsOfOldServerKeepProjectFilter() throws ServiceCallException {
		IdeServiceClient client = new IdeServiceClient() {
			@Override
			public ServiceApiInfo getLegacyServiceAPIInfo(ServerDetails serverDetails) {
				return new ServiceApiInfo(6);
			}
		};
		ServerDetails server = new ServerDetails(standIn.getUrl(), "alice", "key");
		// The local file under /ws/shop gives one mapping when project shop is asked for and none
		// for other, so the project filter still applies on the GET route.
		assertThat(client.calculateProjectMappings(server, List.of("/ws/shop/" + FILE), "shop", null)).hasSize(1);
		assertThat(client.calculateProjectMappings(server, List.of("/ws/shop/" + FILE), "other", null)).isEmpty();
	}
}
