package com.melnevo.index.issues.codebeamer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.issues.codebeamer.client.model.Association;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemRelationsResult;
import com.melnevo.stubs.codebeamer.CodebeamerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the Codebeamer client against the stand-in serving the example data. */
class CodebeamerClientTest {

	/**
	 * Resolves the associations (incoming, outgoing) and references (upstream, downstream) of items, and reads the
	 * polymorphic field values, table cells included.
	 */
	@Test
	void resolvesAssociationsAndReadsFields() throws Exception {
		CodebeamerStandIn standIn = new CodebeamerStandIn(Path.of("stubs/codebeamer-example/data.json"), 0);
		try {
			ICodebeamerClient client = Retrofit.builder(standIn.getApiUrl()).create(ICodebeamerClient.class);
			assertThat(client.getItemRelations(1001).execute().body().resolveAssociations(client))
					.extracting(Association::id).containsExactly(501, 502, 601);
			assertThat(client.getItemRelations(1003).execute().body().resolveAssociations(client))
					.extracting(association -> association.from().getId()).containsExactly(1001);
			assertThat(client.getItemFields(1001).execute().body().getAllFields())
					.containsOnlyKeys("ID", "Summary", "Pressure");
		} finally {
			standIn.stop();
		}
	}

	/** An association that is gone when the relations are resolved fails the resolve instead of giving null. */
	@Test
	void failsOnAssociationGoneBeforeResolve(@TempDir Path folder) throws Exception {
		Path data = folder.resolve("data.json");
		Files.copy(Path.of("stubs/codebeamer-example/data.json"), data);
		CodebeamerStandIn standIn = new CodebeamerStandIn(data, 0);
		try {
			ICodebeamerClient client = Retrofit.builder(standIn.getApiUrl()).create(ICodebeamerClient.class);
			TrackerItemRelationsResult relations = client.getItemRelations(1001).execute().body();
			Files.writeString(data, Files.readString(data).replace("\"id\": 502", "\"id\": 503"));
			assertThatThrownBy(() -> relations.resolveAssociations(client)).isInstanceOf(BugTrackerException.class)
					.hasMessage("Could not fetch association with ID 502");
		} finally {
			standIn.stop();
		}
	}
}
