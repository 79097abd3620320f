package com.melnevo.index.external.status;

/** The state that a processing step leaves the external analysis data of a commit in. */
public enum EExternalAnalysisProcessingStatus {

	/** The reports are parsed and queued for the analysis of their commit. */
	QUEUED,

	/** The processing failed. */
	FAILED
}
