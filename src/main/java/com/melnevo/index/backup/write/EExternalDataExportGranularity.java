package com.melnevo.index.backup.write;

/** How much of the external data an {@link ExternalUploadExportOption} keeps in a backup. */
public enum EExternalDataExportGranularity {

	/** None of it: the data is left out of the backup. */
	DISCARD_ALL
}
