package com.melnevo.index.backup.write;

import java.util.Set;

/** The kind of external data that an {@link ExternalUploadExportOption} applies to. */
public enum EExternalDataExportTarget {

	/** The uploaded external analysis reports (the project's report content). */
	EXTERNAL_DATA(Set.of("report-content"));

	/** The names of the project indexes that hold this data. */
	private final Set<String> indexNames;

	/** Constructor. */
	EExternalDataExportTarget(Set<String> indexNames) {
		this.indexNames = indexNames;
	}

	/** Returns the names of the project indexes that hold this data. */
	public Set<String> getIndexNames() {
		return indexNames;
	}
}
