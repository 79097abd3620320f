package com.melnevo.core.authenticate.github.dto;

/** A GitHub account, a user or an organization, as GitHub's REST API returns it. */
public class Account {

	/** The login. */
	private String login;

	/** The numeric id. */
	private long id;

	/** Returns the login. */
	public String getLogin() {
		return login;
	}

	/** Returns the numeric id. */
	public long getId() {
		return id;
	}
}
