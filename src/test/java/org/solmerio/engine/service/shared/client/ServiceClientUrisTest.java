/*
 * These tests check how ServiceClientUris builds service URLs and how failed calls are mapped to
 * server states. They cover versioned, unversioned and legacy layouts, percent-encoding of path
 * and option parts, and failures wrapped in other exceptions.
 */
package org.solmerio.engine.service.shared.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/** Tests the URL layout of the service API and how failed calls are read. */
class ServiceClientUrisTest {

	/** The server. */
	private static final ServerDetails SERVER = new ServerDetails("http://host:1/base", "user", "key");

	/** Versioned and unversioned URLs; path parts keep their slashes, options without value are left out. */
	@Test
	void buildsServiceUrls() {
		// Two values under one option name give a repeated query parameter.
		ListMap<String, String> partitions = ListMap.of("partitions", "a b");
		partitions.add("partitions", "c&d");
		// The project id is encoded as a single segment (/ as %2F), while the service path keeps
		// its slashes with a space as %20; the commit option becomes t=main%3AHEAD and the null
		// baseline is left out.
		assertThat(ServiceClientUris.getProject("test-coverage", SERVER, new PublicProjectId("my/project"),
				"src/My File.java", ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch("main")),
				Pair.createPair("baseline", null), partitions))
				.isEqualTo("http://host:1/base/api/projects/my%2Fproject/test-coverage/src/My%20File.java"
						+ "?t=main%3AHEAD&partitions=a+b&partitions=c%26d");
		// The version is inserted after "api" as v6.0.
		assertThat(ServiceClientUris.getGlobal("projects/aliases", SERVER, new Version(6, 0)))
				.isEqualTo("http://host:1/base/api/v6.0/projects/aliases");
		// The legacy layout puts the project under base/p/; the empty path adds nothing.
		assertThat(ServiceClientUris.Legacy.getProject("findings", SERVER, "p", "", Pair.createPair("all", "true")))
				.isEqualTo("http://host:1/base/p/p/findings?all=true");
		// Arguments alternate name and value; in the query string a space becomes + and a colon
		// %3A.
		assertThat(ServiceClientUris.createOptionString("id", "a b", "t", "x:1")).isEqualTo("?id=a+b&t=x%3A1");
	}

	/** Refused credentials, also wrapped, mean not authenticated; a failed connection unreachable; else the API. */
	@Test
	void deducesServerStateFromFailure() {
		// Status 401, found even when wrapped in an ExecutionException and another
		// ServiceCallException, is expected to give NOT_AUTHENTICATED.
		ServiceCallException refused = new ServiceCallException("refused", 401);
		assertThat(MelnevoConnectorUtils.deduceServerStateFromException(
				new ServiceCallException(new ExecutionException(refused)))).isEqualTo(EMelnevoServerState.NOT_AUTHENTICATED);
		// A 500 status and an IOException cause are both expected to give UNREACHABLE; a message
		// without status or cause gives API_VERSION_MISMATCH.
		assertThat(MelnevoConnectorUtils.deduceServerStateFromException(new ServiceCallException("failed", 500)))
				.isEqualTo(EMelnevoServerState.UNREACHABLE);
		assertThat(MelnevoConnectorUtils.deduceServerStateFromException(
				new ServiceCallException("no connection", new IOException("refused")))).isEqualTo(EMelnevoServerState.UNREACHABLE);
		assertThat(MelnevoConnectorUtils.deduceServerStateFromException(new ServiceCallException("version 5")))
				.isEqualTo(EMelnevoServerState.API_VERSION_MISMATCH);
	}
}
