package com.melnevo.core.user;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the server's user groups by group name. */
public class UserGroupIndex {

	/** The groups by name. */
	private final ValueIndex<UserGroup> groups;

	/** Opens the index in the global storage system. */
	public UserGroupIndex(GlobalStorageSystem storage) throws StorageException {
		groups = ValueIndex.forSerializable(storage.storageSystem().openStore("user-groups"));
	}

	/** Returns the group with the given name, or null. */
	public @Nullable UserGroup getGroup(String name) throws StorageException {
		return groups.getValue(name);
	}

	/** Stores the group, replacing the one with the same name. */
	public void setGroup(UserGroup group) throws StorageException {
		groups.setValues(PairList.zip(List.of(group.getName()), List.of(group)));
	}

	/** Returns the names and groups, sorted by name. */
	public PairList<String, UserGroup> getAllUserGroups() throws StorageException {
		return groups.getAllEntries();
	}
}
