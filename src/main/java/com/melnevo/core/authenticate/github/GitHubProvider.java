/*
 * Serves the GitHub organizations stored in a server option to the synchronize trigger, each one
 * named by its GitHub server URL. Every remote operation first resolves the server name to a
 * NamedServer through getServer, then hands it to GitHubAuthenticationUtils. The option and the
 * indexes are read anew on each call, so nothing is cached between calls.
 */
package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The users and teams of the GitHub organizations set in the server option
 * {@link GitHubOrganizationDescription#OPTION_NAME}; each organization is named by the URL of its GitHub server.
 */
public class GitHubProvider implements IAuthenticationToolProvider {

	/** The authenticator of users imported from GitHub, before the server name (as GitHubAuthenticationUtils sets). */
	private static final String AUTHENTICATOR = "GitHubOAuth";

	/** The storage of the user, group and option indexes. */
	private final GlobalStorageSystem globalStorageSystem;

	/** The message broker handed on when users change. */
	private final IMessageBroker messageBroker;

	/** Creates the provider. */
	public GitHubProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		this.globalStorageSystem = globalStorageSystem;
		this.messageBroker = messageBroker;
	}

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getServerNames() throws StorageException {
		// Returns an empty list when the option is unset, because getOrganizations then yields an
		// empty map, so the trigger synchronizes no server.
		return new ArrayList<>(getOrganizations().keySet());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isUserOfServer(User user, String serverName) {
		return user.getAuthenticator().equals(AuthenticationToolUtils.buildAuthenticator(AUTHENTICATOR, serverName));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<User> updateOrImportUser(String username, String serverName)
			throws StorageException, AuthenticationToolException {
		// A fresh UserIndex is opened on the global storage for each call.
		return GitHubAuthenticationUtils.updateOrImportUser(username, getServer(serverName),
				new UserIndex(globalStorageSystem), messageBroker);
	}

	/** {@inheritDoc} */
	@Override
	public UserGroup importGroup(String groupName, String serverName)
			throws StorageException, AuthenticationToolException {
		UserGroup group = GitHubAuthenticationUtils.findTeam(groupName, getServer(serverName));
		UserGroupIndex groupIndex = new UserGroupIndex(globalStorageSystem);
		// The group's name comes from the team found at the server, so it is looked up under that
		// name rather than under the given groupName.
		UserGroup existingGroup = groupIndex.getGroup(group.getName());
		if (existingGroup != null) {
			// A same-named group that is local or comes from another tool or server is never taken
			// over; the exception makes the trigger log and fail this server while it goes on with
			// the others.
			if (!existingGroup.originatesFrom(EAuthenticationTool.GITHUB, List.of(serverName))) {
				throw new AuthenticationToolException("A group named " + group.getName() + " exists already.");
			}
			return existingGroup;
		}
		// Only a group that did not exist yet is stored; an existing GitHub group is returned with
		// its members untouched.
		groupIndex.setGroup(group);
		return group;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getUserNamesFromGroup(String serverName, UserGroup group)
			throws StorageException, AuthenticationToolException {
		return GitHubAuthenticationUtils.getUserNamesFromGroup(getServer(serverName), group);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getGroupsOfUser(String serverName, User user)
			throws StorageException, AuthenticationToolException {
		return GitHubAuthenticationUtils.getGroupsOfUser(getServer(serverName), user);
	}

	/** Returns the configured organization with the given server name. */
	private NamedServer<GitHubOrganizationDescription> getServer(String serverName)
			throws StorageException, AuthenticationEntityNotFoundException {
		// The option is read on every lookup, so an organization removed from it fails here even
		// while a synchronization is running.
		GitHubOrganizationDescription organization = getOrganizations().get(serverName);
		if (organization == null) {
			// The exception is an AuthenticationToolException, so the trigger treats it like any
			// other failure at this server.
			throw new AuthenticationEntityNotFoundException("No GitHub organization is set for " + serverName);
		}
		return new NamedServer<>(serverName, organization);
	}

	/** Returns the configured organizations by server name. */
	private Map<String, GitHubOrganizationDescription> getOrganizations() throws StorageException {
		// The TypeReference infers the JSON target type Map<String, GitHubOrganizationDescription>
		// from the assignment.
		Map<String, GitHubOrganizationDescription> organizations = new ServerOptionIndex(globalStorageSystem)
				.getOption(GitHubOrganizationDescription.OPTION_NAME, new TypeReference<>() {
				});
		// The option reads as null when it is unset, and an empty map lets callers iterate and
		// look up without null checks.
		return organizations == null ? Map.of() : organizations;
	}
}
