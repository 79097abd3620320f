package org.solmerio.engine.persistence.index.schema;

/** Options for how the store of an index is kept. */
public enum EStorageOption {

	/** The index keeps a separate state for each branch of the project. */
	BRANCHED
}
