package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** The type dependencies of a project's token elements, by uniform path, as the dependency extraction stores them. */
@Index(name = "type-dependencies")
public class TypeDependencyIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public TypeDependencyIndex(IStore store) {
		super(store);
	}

	/** Replaces the stored dependencies by the given ones, by uniform path. */
	public void storeAll(Map<String, List<TypeDependencies>> dependencies) throws StorageException {
		StorageUtils.clearStore(store);
		for (Map.Entry<String, List<TypeDependencies>> entry : dependencies.entrySet()) {
			store.putWithString(entry.getKey(), StorageUtils.serialize(new ArrayList<>(entry.getValue())));
		}
	}

	/** Returns the stored dependencies by uniform path, sorted by path. */
	public Map<String, List<TypeDependencies>> getAll() throws StorageException {
		Map<String, List<TypeDependencies>> dependencies = new TreeMap<>();
		for (String uniformPath : StorageUtils.listStringKeys(store)) {
			ArrayList<TypeDependencies> value = StorageUtils.deserialize(store.getWithString(uniformPath));
			dependencies.put(uniformPath, value);
		}
		return dependencies;
	}
}
