package com.melnevo.core.user;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the server's users by user name. */
public class UserIndex {

	/** The users by user name. */
	private final ValueIndex<User> users;

	/** Opens the index in the global storage system. */
	public UserIndex(GlobalStorageSystem storage) throws StorageException {
		users = ValueIndex.forSerializable(storage.storageSystem().openStore("users"));
	}

	/** Returns the user with the given name, or null. */
	public @Nullable User getUser(String username) throws StorageException {
		return users.getValue(username);
	}

	/**
	 * Stores the user, replacing the one with the same name. The message broker is where the server's other
	 * processes would learn of the change; this engine runs in one process on one storage, so nothing is sent.
	 */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		users.setValues(PairList.zip(List.of(user.getUsername()), List.of(user)));
	}

	/** Returns all users, sorted by name. */
	public List<User> getAllUsers() throws StorageException {
		return users.getAllEntries().getSecondList();
	}
}
