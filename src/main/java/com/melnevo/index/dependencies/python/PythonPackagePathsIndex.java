package com.melnevo.index.dependencies.python;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores {@link PythonPackageDeclaration}s by their package names.
 */
@Index(name = "python-package-paths", options = EStorageOption.BRANCHED, valueClasses = PythonPackageDeclaration.class)
public class PythonPackagePathsIndex implements IProjectIndex {

	/**
	 * Keyed by package name; each value records the package's root path and the manifest that
	 * declared it.
	 */
	private final ValueIndex<PythonPackageDeclaration> delegate;

	public PythonPackagePathsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the given package declarations within the index.
	 */
	public void storePackageDeclarations(PairList<String, PythonPackageDeclaration> packageDeclarations)
			throws StorageException {
		delegate.setValues(packageDeclarations);
	}

	/**
	 * Removes all packages declared within the given manifests from the index.
	 */
	public void removeStoredPackagesForManifests(Collection<UniformPath> manifestUniformPaths)
			throws StorageException {
		// Matches on the declaring manifest rather than the root path, so every package from one
		// manifest is dropped together. An empty collection removes nothing.
		delegate.removeValuesMatching(
				declaration -> manifestUniformPaths.contains(declaration.declaringManifestUniformPath()));
	}

	/**
	 * Returns the root uniform path of the Python package with the given name, if one is stored.
	 */
	public Optional<UniformPath> getUniformPathForPackageName(String packageName) throws StorageException {
		// An unknown package name yields an empty Optional instead of null.
		return Optional.ofNullable(delegate.getValue(packageName)).map(PythonPackageDeclaration::rootUniformPath);
	}

	/**
	 * Returns a map of all stored root uniform paths to their package names.
	 */
	public Map<String, String> getPackageNamesByRootUniformPath() throws StorageException {
		// Keys are path segment strings, not UniformPath objects. If two packages share a root,
		// the entry iterated last overwrites the earlier one, so each root maps to exactly one
		// name.
		Map<String, String> packageNamesByRoot = new HashMap<>();

		for (ImmutablePair<String, PythonPackageDeclaration> entry : delegate.getAllEntries()) {
			packageNamesByRoot.put(entry.getSecond().rootUniformPath().getPathSegmentsString(), entry.getFirst());
		}
		return packageNamesByRoot;
	}
}
