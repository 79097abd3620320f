package com.melnevo.core.user;

import com.melnevo.core.authenticate.EAuthenticationTool;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * A group of users. A group imported from an authentication tool remembers the tool, the name of the group there
 * (the remote group) and the server it came from, so that its members can be synchronized.
 */
public class UserGroup implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The unique group name. */
	private final String name;

	/** The tool the group came from. */
	private final EAuthenticationTool authenticationTool;

	/** The name of the group in the tool. */
	private final String remoteGroup;

	/** The name of the server or organization in the tool the group came from. */
	private final String serverName;

	/** The user names of the members, sorted. */
	private final Set<String> users = new TreeSet<>();

	/** Creates the group without members. */
	public UserGroup(String name, EAuthenticationTool authenticationTool, String remoteGroup, String serverName) {
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.serverName = serverName;
	}

	/** Returns the group name. */
	public String getName() {
		return name;
	}

	/** Returns the name of the group in the tool it came from. */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/** Returns the user names of the members, sorted. */
	public Set<String> getUsers() {
		return users;
	}

	/** Returns whether the user with the given name is a member. */
	public boolean containsUser(String username) {
		return users.contains(username);
	}

	/** Returns whether the group came from the given tool and from one of the given servers. */
	public boolean originatesFrom(EAuthenticationTool tool, Collection<String> serverNames) {
		return authenticationTool == tool && serverNames.contains(serverName);
	}

	/** Returns the name, the origin and the members. */
	@Override
	public String toString() {
		return name + " (" + authenticationTool + " " + remoteGroup + " at " + serverName + "): "
				+ String.join(", ", users);
	}
}
