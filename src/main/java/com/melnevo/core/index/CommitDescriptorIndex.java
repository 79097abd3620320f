package com.melnevo.core.index;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The commits that a project's analysis has reached. Change retrievers open it to read the latest; the analysis
 * that writes it is missing, so it holds no members yet.
 */
@Index(name = "commit-descriptors")
public class CommitDescriptorIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}
}
