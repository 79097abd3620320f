package com.melnevo.core.authenticate.base;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Periodic trigger that synchronizes the users and groups imported from an authentication tool with each server
 * configured for the tool: the members of each imported group are read anew (unknown members are imported, those
 * who left are removed), then each user of the server is updated and put into the groups of the server's groups it
 * belongs to, importing the groups that are not there yet. A server that fails does not stop the others; the
 * trigger then fails at the end.
 */
public abstract class AuthenticationToolSynchronizeTriggerAutoBase extends PrivilegedTriggerBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the provider of the tool whose users and groups are synchronized. */
	protected abstract IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem);

	/** {@inheritDoc} */
	@Override
	public boolean isPeriodic() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException, AuthenticationToolException {
		IAuthenticationToolProvider provider = getToolProvider(indexLayer.getGlobalStorageSystem());
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		AuthenticationToolException failure = null;
		for (String serverName : provider.getServerNames()) {
			try {
				synchronizeGroups(provider, serverName, userIndex, groupIndex);
				synchronizeUsers(provider, serverName, userIndex, groupIndex);
			} catch (AuthenticationToolException e) {
				LOGGER.error("Synchronization of users and groups with {} failed", serverName, e);
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/** Sets the members of each group imported from the server to its members there, importing unknown users. */
	private static void synchronizeGroups(IAuthenticationToolProvider provider, String serverName,
			UserIndex userIndex, UserGroupIndex groupIndex) throws StorageException, AuthenticationToolException {
		for (UserGroup group : groupIndex.getAllUserGroups().getSecondList()) {
			if (!group.originatesFrom(provider.getAuthenticationTool(), List.of(serverName))) {
				continue;
			}
			Set<String> members = new TreeSet<>();
			for (String username : provider.getUserNamesFromGroup(serverName, group)) {
				if (userIndex.getUser(username) != null
						|| provider.updateOrImportUser(username, serverName).isPresent()) {
					members.add(username);
				}
			}
			Set<String> left = new TreeSet<>(group.getUsers());
			left.removeAll(members);
			LOGGER.info("Group {}: members {}, removed {}", group.getName(), members, left);
			group.getUsers().clear();
			group.getUsers().addAll(members);
			groupIndex.setGroup(group);
		}
	}

	/** Updates each user of the server and adds it to the groups it belongs to there, importing missing groups. */
	private static void synchronizeUsers(IAuthenticationToolProvider provider, String serverName,
			UserIndex userIndex, UserGroupIndex groupIndex) throws StorageException, AuthenticationToolException {
		for (User user : userIndex.getAllUsers()) {
			if (!provider.isUserOfServer(user, serverName)) {
				continue;
			}
			Optional<User> updatedUser = provider.updateOrImportUser(user.getUsername(), serverName);
			if (updatedUser.isEmpty()) {
				LOGGER.warn("User {} is no longer known at {}", user.getUsername(), serverName);
				continue;
			}
			List<UserGroup> groups = groupIndex.getAllUserGroups().getSecondList();
			for (String remoteGroup : provider.getGroupsOfUser(serverName, updatedUser.get())) {
				UserGroup group = groups.stream()
						.filter(candidate -> candidate.originatesFrom(provider.getAuthenticationTool(),
								List.of(serverName)) && remoteGroup.equals(candidate.getRemoteGroup()))
						.findFirst().orElse(null);
				if (group == null) {
					group = provider.importGroup(remoteGroup, serverName);
					LOGGER.info("Imported group {} from {}", group.getName(), serverName);
				}
				UserGroupUtils.addUserToGroups(updatedUser.get(), List.of(group.getName()), groupIndex);
			}
		}
	}
}
