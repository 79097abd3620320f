package com.melnevo.index.resource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Reads the uniform paths of a {@link BasicTokenElementIndex} once, for all reports of an integration run. */
public class TokenElementIndexCache {

	/** The index. */
	private final BasicTokenElementIndex index;

	/** Paths known beside those of the index. */
	private final List<String> additionalUniformPaths;

	/** The paths, once read. */
	private Set<String> uniformPaths;

	/** Creates the cache of the index, with paths known beside those of the index. */
	public TokenElementIndexCache(BasicTokenElementIndex index, List<String> additionalUniformPaths) {
		this.index = index;
		this.additionalUniformPaths = additionalUniformPaths;
	}

	/** Returns the uniform paths of the project's token elements. */
	public synchronized Set<String> getUniformPaths() throws StorageException {
		if (uniformPaths == null) {
			uniformPaths = new HashSet<>(index.getUniformPaths());
			uniformPaths.addAll(additionalUniformPaths);
		}
		return uniformPaths;
	}
}
