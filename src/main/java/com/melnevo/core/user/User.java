package com.melnevo.core.user;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A user of the server. The authenticator names how the user logs in (e.g. through a GitHub organization); the
 * aliases are further names and e-mail addresses under which the user appears, e.g. in commits.
 */
public class User implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The unique user name. */
	private final String username;

	/** The first name. */
	private final String firstName;

	/** The last name. */
	private final String lastName;

	/** The primary e-mail address, empty if unknown. */
	private final String emailAddress;

	/** How the user logs in. */
	private final String authenticator;

	/** The aliases, sorted. */
	private final Set<String> aliases = new TreeSet<>();

	/** Creates the user. */
	public User(String username, String firstName, String lastName, String emailAddress, String authenticator) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the primary e-mail address, empty if unknown. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Returns how the user logs in. */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Returns the aliases, sorted. */
	public Set<String> getAliases() {
		return aliases;
	}

	/** Adds the given aliases. */
	public void addAliases(Collection<String> newAliases) {
		aliases.addAll(newAliases);
	}

	/** Adds the given aliases. */
	public void addAliases(String... newAliases) {
		addAliases(List.of(newAliases));
	}

	/** Returns the user name, full name, e-mail address and authenticator. */
	@Override
	public String toString() {
		return username + " (" + (firstName + " " + lastName).trim() + ", " + emailAddress + ", " + authenticator
				+ ")";
	}
}
