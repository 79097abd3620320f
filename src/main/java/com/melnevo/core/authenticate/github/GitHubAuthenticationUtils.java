package com.melnevo.core.authenticate.github;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.github.client.GitHubAuthClient;
import com.melnevo.core.authenticate.github.dto.Account;
import com.melnevo.core.authenticate.github.dto.GitHubOrganization;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Static helpers for GitHub login, user import and team lookup. The class cannot be instantiated.
 */
public final class GitHubAuthenticationUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Uses the organization's stored credentials. The API base URL is derived from the server
	 * name.
	 */
	private static GitHubAuthClient createOrganizationClient(NamedServer<GitHubOrganizationDescription> organization) {
		return new GitHubAuthClient(GitHubUtils.getApiBaseUrl(organization.name()),
				organization.serverDescription().username, organization.serverDescription().password, LOGGER);
	}

	/**
	 * Returns the user for the given access token from the Github server at the given URL. If {@link
	 * GitHubApplicationDescription#createUserOnFirstLogin} is true, imports the user from Github if necessary.
	 *
	 * @throws AuthenticationToolException if the user or the user's organizations could not be retrieved from the
	 *                                     Github server
	 * @throws StorageException            if the user could not be read from or written to the user index
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, String serverUrl,
															  GitHubApplicationDescription description,
															  UserIndex userIndex,
															  UserGroupIndex groupIndex,
															  OAuthTokenIndex oAuthTokenIndex,
															  IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		// Authenticates with the user's access token as password and no username.
		GitHubAuthClient authClient = new GitHubAuthClient(GitHubUtils.getApiBaseUrl(serverUrl), null, accessToken,
				LOGGER);

		GitHubUser user;
		try {
			user = authClient.getUser();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Failed to get authenticated GitHub user from " + serverUrl + ".", e);
		}

		// only users in one of the allowed organizations may log in
		if (!userIsInAllowedGitHubOrganizations(description, authClient)) {
			return Optional.empty();
		}

		// The GitHub login is used as the Melnevo username.
		User melnevoUser = userIndex.getUser(user.getLogin());
		if (melnevoUser == null) {
			if (!description.createUserOnFirstLogin) {
				return Optional.empty();
			}
			// No organization name, so the authenticator stays plain "GitHubOAuth".
			melnevoUser = convertGitHubUser(user, null);
			UserGroupUtils.addUserToGroups(melnevoUser, description.getGroups(), groupIndex);
		}

		// Sync failures are only logged, so login still succeeds with the previous memberships.
		if (description.syncTeamsOnLogin) {
			try {
				synchronizeUserTeamMemberships(authClient, melnevoUser, user.getLogin(), description, groupIndex);
			} catch (StorageException | AuthenticationToolException e) {
				LOGGER.error("Error during synchronization of team memberships for {}", melnevoUser, e);
			}
		}

		// Runs on every login, for new and existing users alike.
		addEmailsToAliases(authClient, melnevoUser, user);

		// Written after groups and aliases change so the stored user includes the new aliases. The
		// token is stored afterwards, keyed by the Melnevo username.
		userIndex.setUser(melnevoUser, messageBroker);

		oAuthTokenIndex.storeUserOAuthToken(melnevoUser.getUsername(),
				new OAuthTokenIndex.OAuthToken(user.getLogin(), accessToken));

		return Optional.of(melnevoUser);
	}

	/**
	 * Checks if the user is in any of the organizations allowed by the Github application. Note: Does not check if the
	 * user is a member of a team inside the organization
	 */
	private static boolean userIsInAllowedGitHubOrganizations(GitHubApplicationDescription description,
															  GitHubAuthClient authClient)
			throws AuthenticationToolException {
		// Matching ignores case, so allowed "MyOrg" accepts "myorg". An empty allowed list rejects
		// every user.
		List<String> appAndUserOrganizations =
				getOrganizationsForAppAndUser(description, authClient).stream().map(Account::getLogin).toList();

		List<String> lowerCaseAllowedOrgs =
				description.getAllowedOrganizations().stream().map(String::toLowerCase).toList();

		return appAndUserOrganizations.stream()
				.map(String::toLowerCase)
				.anyMatch(lowerCaseAllowedOrgs::contains);
	}

	/**
	 * Returns the organizations that the given client can retrieve from the Github server.
	 */
	private static List<GitHubOrganization> getOrganizationsForAppAndUser(GitHubApplicationDescription description,
																		  GitHubAuthClient authClient)
			throws AuthenticationToolException {
		try {
			return authClient.getOrganizations();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException(
					"Could not retrieve organizations for Github application " + description.urlName, e);
		}
	}

	private static void addEmailsToAliases(GitHubAuthClient client, User melnevoUser, GitHubUser gitHubUser)
			throws AuthenticationToolException {
		List<String> emails;
		try {
			emails = new ArrayList<>(client.getVerifiedUserEMails());
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Failed to get verified user email addresses from GitHub.", e);
		}
		// The primary address is removed from the verified list. The no-reply address is always
		// added as an alias.
		if (!StringUtils.isEmpty(melnevoUser.getEmailAddress())) { // the primary email address is not an alias
			emails.remove(melnevoUser.getEmailAddress());
		}
		melnevoUser.addAliases(emails);
		melnevoUser.addAliases(getGitHubNoReplyUserEmail(gitHubUser));
	}

	/**
	 * Imports the user from Github. Returns an empty optional if the user does not exist on the server.
	 *
	 * @throws AuthenticationToolException if Github can't be contacted or returns an error.
	 */
	public static Optional<User> updateOrImportUser(String username,
													NamedServer<GitHubOrganizationDescription> organization,
													UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		User user = findUser(username, organization);
		if (user == null) {
			return Optional.empty();
		}
		UserUtils.updateUserInIndex(userIndex, user, null, messageBroker);
		return Optional.of(user);
	}

	/** Returns the user with the given name if it is a member of the organization on the Github server. */
	private static @Nullable User findUser(String username, NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			if (!client.isUserMemberOfOrganization(organization.serverDescription().organizationName, username)) {
				return null;
			}
			GitHubUser user = client.getUser(username);
			return convertGitHubUser(user, organization.name());
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching user failed!", e);
		}
	}

	/** Returns a {@link User} matching the GitHub {@link GitHubUser} representation of a user. */
	private static User convertGitHubUser(GitHubUser user, String organizationName) {
		Pair<String, String> fullName = GitHubUtils.parseFullName(user.getName());
		String authenticator = "GitHubOAuth";

		// The authenticator is extended with the organization only when a name is given.
		if (!StringUtils.isEmpty(organizationName)) {
			authenticator = AuthenticationToolUtils.buildAuthenticator(authenticator, organizationName);
		}

		// A missing GitHub email becomes an empty string.
		String userEmail = StringUtils.emptyIfNull(user.getEmail());
		User melnevoUser = new User(user.getLogin(), fullName.getFirst(), fullName.getSecond(), userEmail,
				authenticator);
		melnevoUser.addAliases(getGitHubNoReplyUserEmail(user));
		return melnevoUser;
	}

	/** Returns the GitHub no-reply email address of the user, built from the user's id and login. */
	private static String getGitHubNoReplyUserEmail(GitHubUser gitHubUser) {
		return gitHubUser.getId() + "+" + gitHubUser.getLogin() + "@users.noreply.github.com";
	}

	/** Finds the team with the given name. */
	public static UserGroup findTeam(String teamName, NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {
		Optional<GitHubTeam> team = getTeam(teamName, organization);
		// The group takes GitHub's team name, with the requested name stored as remote group.
		if (team.isEmpty()) {
			throw new AuthenticationEntityNotFoundException("Group " + teamName + " was not found!");
		}
		return new UserGroup(team.get().name(), EAuthenticationTool.GITHUB, teamName, organization.name());
	}

	/** Returns all users which are members on the team. */
	public static List<String> getUserNamesFromGroup(NamedServer<GitHubOrganizationDescription> organization,
													 UserGroup group) throws AuthenticationToolException {
		// An unknown team yields an empty list rather than an exception.
		Optional<GitHubTeam> team = getTeam(group.getRemoteGroup(), organization);
		if (team.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubUser> users =
					client.getTeamMembers(organization.serverDescription().organizationName, team.get());
			return CollectionUtils.map(users, Account::getLogin);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching users from group '" + group.getName() + "' failed!", e);
		}
	}

	/** Returns all groups from the server, which the user is a member of. */
	public static Set<String> getGroupsOfUser(NamedServer<GitHubOrganizationDescription> organization, User user)
			throws AuthenticationToolException {
		String organizationName = organization.serverDescription().organizationName;
		String username = user.getUsername();

		// Throws if the user is not a member of the organization. After that, each team costs one
		// membership request.
		if (findUser(user.getUsername(), organization) == null) {
			throw new AuthenticationEntityNotFoundException(
					"User '%s' is not part of the GitHub organization: %s".formatted(username, organizationName));
		}
		Set<String> result = new HashSet<>();
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubTeam> teams = client.getOrganizationTeams(organization.serverDescription().organizationName);
			for (GitHubTeam team : teams) {
				if (client.isUserMemberOfTeam(organizationName, team, username)) {
					result.add(team.name());
				}
			}
			return result;
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching user groups failed!", e);
		}
	}

	/**
	 * Fetches all teams of the organization on each call and returns the first exact,
	 * case-sensitive name match.
	 */
	private static Optional<GitHubTeam> getTeam(String teamName,
												NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubTeam> teams = client.getOrganizationTeams(organization.serverDescription().organizationName);
			for (GitHubTeam team : teams) {
				if (team.name().equals(teamName)) {
					return Optional.of(team);
				}
			}
			return Optional.empty();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
	}

	/**
	 * Returns true if there is a {@link GitHubTeam} with the given name inside the {@link
	 * NamedServer<GitHubOrganizationDescription>} organization.
	 */
	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> organization, String teamName)
			throws AuthenticationToolException {
		return getTeam(teamName, organization).isPresent();
	}

	/**
	 * Requests a new access token from the authentication tool at the given URL using the given authentication code.
	 *
	 * @throws ServiceCallException if the authentication server could not be contacted or returned an error.
	 */
	public static String requestAccessToken(String authenticationCode,
											GitHubApplicationDescription applicationDescription)
			throws ServiceCallException {
		// Talks to the configured server URL directly, not the API base URL, and without
		// credentials.
		GitHubAuthClient client = new GitHubAuthClient(applicationDescription.serverUrl, null, null, LOGGER);
		return client.requestUserAccessToken(applicationDescription.clientId, applicationDescription.clientSecret,
				authenticationCode);
	}

	/**
	 * Synchronizes the user's group memberships with the user's GitHub team memberships in the allowed organizations.
	 * Each team is mapped to a Melnevo group named by the team group prefix and the team name. If
	 * createTeamGroupsAutomatically is true, missing groups are created. The user is then added to the groups of the
	 * user's teams and removed from the other groups of the allowed organizations.
	 *
	 * @throws StorageException                 if user or group memberships could not be accessed or modified
	 * @throws AuthenticationToolException      if GitHub API calls failed
	 */
	private static void synchronizeUserTeamMemberships(GitHubAuthClient authClient, User melnevoUser,
													   String githubUsername, GitHubApplicationDescription application,
													   UserGroupIndex groupIndex)
			throws StorageException, AuthenticationToolException {
		List<String> allowedOrganizations = application.getAllowedOrganizations();

		// With no allowed organizations, existing memberships are left unchanged.
		if (allowedOrganizations.isEmpty()) {
			LOGGER.debug("No allowed organizations configured for GitHub app {}, skipping team synchronization",
					application.urlName);
			return;
		}

		// Get all teams from all allowed organizations the user is part of
		List<GitHubAuthClient.OrganizationTeam> userTeams;
		try {
			userTeams = authClient.getUserTeams(allowedOrganizations, githubUsername);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException(
					"Failed to fetch team memberships for user " + githubUsername + " from GitHub.", e);
		}

		Set<String> currentTeamGroupNames = new HashSet<>();
		List<UserGroup> internalGroups = groupIndex.getAllUserGroups().getSecondList();
		// Mutable list restricted to groups from the allowed GitHub organizations. Newly created
		// groups are appended so the membership check below covers them.
		List<UserGroup> allTsGroupsForThisApp =
				groupIndex.getAllUserGroups().getSecondList().stream()
						.filter(group -> group.originatesFrom(EAuthenticationTool.GITHUB, allowedOrganizations))
						.collect(CollectionUtils.toArrayList());

		// For each GitHub team, determine Melnevo group name and create if needed
		for (GitHubAuthClient.OrganizationTeam orgTeam : userTeams) {
			String githubTeamName = orgTeam.team().name();
			// For example, prefix "gh-" and team "devs" give group "gh-devs".
			String tsGroupName = application.teamGroupPrefix + githubTeamName;

			// Check if a group with the TS name but different origin exists
			// (only relevant if createTeamGroupsAutomatically is enabled)
			if (application.createTeamGroupsAutomatically) {
				boolean groupExistsButIsNotFromThisApp = internalGroups.stream().anyMatch(group ->
						group.getName().equals(tsGroupName)
								&& !group.originatesFrom(EAuthenticationTool.GITHUB, allowedOrganizations)
				);
				if (groupExistsButIsNotFromThisApp) {
					LOGGER.error(
							"Skipping team '{}' because a manually created group with name '{}' already exists (createTeamGroupsAutomatically is enabled)",
							githubTeamName, tsGroupName);
					continue;
				}
			}

			currentTeamGroupNames.add(tsGroupName);

			// Without automatic creation the name is still recorded, so only groups that already
			// exist for these organizations are joined.
			if (!application.createTeamGroupsAutomatically) {
				continue;
			}
			// Existence is checked by remote group, that is the GitHub team name, not the
			// Melnevo name. Once a group exists for a team name, a same-named team in another
			// allowed organization creates no second group.
			boolean needsToCreateTsGroup = allTsGroupsForThisApp.stream()
					.noneMatch(group -> githubTeamName.equals(group.getRemoteGroup()));
			if (needsToCreateTsGroup) {
				UserGroup newGroup = new UserGroup(tsGroupName, EAuthenticationTool.GITHUB, githubTeamName,
						orgTeam.organizationName());
				groupIndex.setGroup(newGroup);
				allTsGroupsForThisApp.add(newGroup);
				LOGGER.info("Created Melnevo group '{}' for GitHub team '{}' in organization '{}'",
						tsGroupName, githubTeamName, orgTeam.organizationName());
			}
		}

		// Synchronize group memberships
		UserGroupCheckResult userMembershipCheck =
				checkGroupMembershipForSingleUser(melnevoUser, currentTeamGroupNames, allTsGroupsForThisApp);
		UserGroupUtils.addUserToGroups(melnevoUser, userMembershipCheck.groupsToAdd(), groupIndex);
		UserGroupUtils.removeUserFromGroups(melnevoUser, userMembershipCheck.groupsToRemove(), groupIndex);

		LOGGER.debug("Synchronized team memberships for user {}: added to {} groups, removed from {} groups",
			githubUsername, userMembershipCheck.groupsToAdd().size(), userMembershipCheck.groupsToRemove().size());
	}

	/**
	 * Adds groups whose name is in currentTeamGroupNames and removes the rest. Groups already in
	 * the right state appear in neither list.
	 */
	private static UserGroupCheckResult checkGroupMembershipForSingleUser(User melnevoUser,
																		  Set<String> currentTeamGroupNames,
																		  List<UserGroup> allTsGroupsForThisApp) {
		List<String> groupsToAdd = new ArrayList<>();
		List<String> groupsToRemove = new ArrayList<>();

		for (UserGroup group : allTsGroupsForThisApp) {
			String username = melnevoUser.getUsername();
			boolean userInGroup = group.containsUser(username);
			boolean shouldBeInGroup = currentTeamGroupNames.contains(group.getName());

			// User should NOT be in group but IS currently
			if (userInGroup && !shouldBeInGroup) {
				groupsToRemove.add(group.getName());
			}
			// User SHOULD be in group but IS NOT currently
			else if (!userInGroup && shouldBeInGroup) {
				groupsToAdd.add(group.getName());
			}
		}

		return new UserGroupCheckResult(groupsToAdd, groupsToRemove);
	}

	/**
	 * Simple record to hold the results of group membership check for a user.
	 */
	private record UserGroupCheckResult(List<String> groupsToAdd, List<String> groupsToRemove) { }

	private GitHubAuthenticationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
