package com.melnevo.index.resource;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The token elements (source files) of a project by uniform path. The code upload that fills it is missing (ServerMain
 * {@code upload-code} does its part); report parsing maps report paths onto its paths.
 */
@Index(name = "token-elements")
public class BasicTokenElementIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public BasicTokenElementIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform paths of all token elements. */
	public List<String> getUniformPaths() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/** Returns the token element with the given uniform path, or null if there is none. */
	public @Nullable BasicTokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		byte[] value = store.getWithString(uniformPath);
		return value == null ? null : StorageUtils.deserialize(value);
	}

	/** Stores the token element under its uniform path, replacing an earlier one. */
	public void storeTokenElement(BasicTokenElementInfo element) throws StorageException {
		store.putWithString(element.getUniformPath(), StorageUtils.serialize(element));
	}
}
