package com.melnevo.core.analysis;

/** How an analysis step uses an index it accesses. */
public enum EIndexAccessMode {

	/** The step only reads the index. */
	READ_ONLY,

	/** The step reads and writes the index. */
	READ_WRITE
}
