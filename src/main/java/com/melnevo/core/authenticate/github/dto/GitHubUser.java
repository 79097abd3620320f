package com.melnevo.core.authenticate.github.dto;

import org.jspecify.annotations.Nullable;

/** A GitHub user. */
public class GitHubUser extends Account {

	/** The full name, if the user gave one. */
	private @Nullable String name;

	/** The public e-mail address, if the user gave one. */
	private @Nullable String email;

	/** Returns the full name, or null. */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the public e-mail address, or null. */
	public @Nullable String getEmail() {
		return email;
	}
}
