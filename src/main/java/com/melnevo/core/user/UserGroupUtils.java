package com.melnevo.core.user;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Changes the memberships of users in groups. */
public final class UserGroupUtils {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Not instantiable. */
	private UserGroupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Adds the user to the groups with the given names; a group that does not exist is skipped with a warning. */
	public static void addUserToGroups(User user, Collection<String> groupNames, UserGroupIndex groupIndex)
			throws StorageException {
		changeMemberships(user, groupNames, groupIndex, true);
	}

	/** Removes the user from the groups with the given names; a group that does not exist is skipped. */
	public static void removeUserFromGroups(User user, Collection<String> groupNames, UserGroupIndex groupIndex)
			throws StorageException {
		changeMemberships(user, groupNames, groupIndex, false);
	}

	/** Adds the user to or removes it from the groups with the given names. */
	private static void changeMemberships(User user, Collection<String> groupNames, UserGroupIndex groupIndex,
			boolean add) throws StorageException {
		for (String groupName : groupNames) {
			UserGroup group = groupIndex.getGroup(groupName);
			if (group == null) {
				LOGGER.warn("Group {} does not exist, membership of {} unchanged", groupName, user.getUsername());
				continue;
			}
			if (add) {
				group.getUsers().add(user.getUsername());
			} else {
				group.getUsers().remove(user.getUsername());
			}
			groupIndex.setGroup(group);
		}
	}
}
