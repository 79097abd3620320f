/*
 * Checks that parsing an ABAP metadata file's text yields its object type, and that each file
 * whose objectType is unknown or absent is reported through a message callback.
 */
package com.melnevo.index.metadata.abap;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.abap.EAbapObjectType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests reading ABAP metadata files. */
class AbapFileMetadataReaderTest {

	/** Reads the object type and reports a missing or unknown one. */
	@Test
	void readsObjectTypeAndReportsProblems() {
		// Shared by all three parses, so the last assertion sees their messages in call order.
		List<String> problems = new ArrayList<>();
		assertThat(AbapFileMetadataReader.parseFileContents("a", "# exported\nobjectType = SRVD\n", problems::add)
				.getObjectType()).isEqualTo(EAbapObjectType.SRVD);
		// A comment line and spaces around the equals sign raise no problem.
		assertThat(problems).isEmpty();
		assertThat(AbapFileMetadataReader.parseFileContents("b", "objectType=ROLE", problems::add).getObjectType())
				.isEqualTo(EAbapObjectType.UNKNOWN);
		assertThat(AbapFileMetadataReader.parseFileContents("c", "name=X", problems::add).getObjectType())
				.isEqualTo(EAbapObjectType.UNKNOWN);
		// A missing key is reported with null as its value.
		assertThat(problems).containsExactly("ABAP metadata b names no known objectType: ROLE",
				"ABAP metadata c names no known objectType: null");
	}
}
