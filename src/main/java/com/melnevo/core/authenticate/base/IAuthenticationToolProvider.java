package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Gives access to the users and groups of one authentication tool at the servers configured for it. */
public interface IAuthenticationToolProvider {

	/** Returns the tool. */
	EAuthenticationTool getAuthenticationTool();

	/** Returns the names of the servers configured for the tool. */
	List<String> getServerNames() throws StorageException;

	/** Returns whether the user logs in through the given server. */
	boolean isUserOfServer(User user, String serverName);

	/** Reads the user from the server and stores it; empty if the server does not know the user. */
	Optional<User> updateOrImportUser(String username, String serverName)
			throws StorageException, AuthenticationToolException;

	/** Reads the group with the given name from the server and stores it without members. */
	UserGroup importGroup(String groupName, String serverName) throws StorageException, AuthenticationToolException;

	/** Returns the names of the group's members at the server. */
	List<String> getUserNamesFromGroup(String serverName, UserGroup group)
			throws StorageException, AuthenticationToolException;

	/** Returns the names of the server's groups the user is a member of. */
	Set<String> getGroupsOfUser(String serverName, User user) throws StorageException, AuthenticationToolException;
}
