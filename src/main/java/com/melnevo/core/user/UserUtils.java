package com.melnevo.core.user;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for the users in the user index. */
public final class UserUtils {

	/** Not instantiable. */
	private UserUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Stores the given user, e.g. as imported anew from an authentication tool, in place of the stored one with the
	 * same name. The aliases of the stored user (given, or read from the index if null) are kept.
	 */
	public static void updateUserInIndex(UserIndex userIndex, User user, @Nullable User storedUser,
			IMessageBroker messageBroker) throws StorageException {
		if (storedUser == null) {
			storedUser = userIndex.getUser(user.getUsername());
		}
		if (storedUser != null) {
			user.addAliases(storedUser.getAliases());
		}
		userIndex.setUser(user, messageBroker);
	}
}
