package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds a project's settings that are not kept per branch: the name of its default branch and at most one value
 * of each settings type, stored under the type's name.
 */
@Index(name = "meta")
public class MetaIndex extends IndexBase implements IProjectIndex {

	/** The key of the default branch name; no class name has dashes, so it cannot clash with a value key. */
	private static final String DEFAULT_BRANCH_NAME_KEY = "default-branch-name";

	/** Creates the index on the given store. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the stored value of the given type or null if there is none. */
	public <T extends Serializable> @Nullable T getValue(Class<T> type) throws StorageException {
		byte[] value = store.getWithString(type.getName());
		if (value == null) {
			return null;
		}
		return type.cast(StorageUtils.deserialize(value));
	}

	/** Stores the given value as the value of its type, replacing an earlier one. */
	public void setValue(Serializable value) throws StorageException {
		store.putWithString(value.getClass().getName(), StorageUtils.serialize(value));
	}

	/** Returns the name of the project's default branch or null if none was set. */
	public @Nullable String getDefaultBranchName() throws StorageException {
		byte[] value = store.getWithString(DEFAULT_BRANCH_NAME_KEY);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Sets the name of the project's default branch. */
	public void setDefaultBranchName(String branchName) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(branchName));
	}
}
