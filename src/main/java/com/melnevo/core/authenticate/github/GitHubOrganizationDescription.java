package com.melnevo.core.authenticate.github;

/**
 * A GitHub organization whose users and teams are imported and synchronized, as set in the server option
 * {@link #OPTION_NAME}: a JSON object that maps the URL of each GitHub server to the organization there.
 */
public class GitHubOrganizationDescription {

	/** The name of the server option holding the organizations. */
	public static final String OPTION_NAME = "github-organizations";

	/** The login of the organization. */
	public String organizationName;

	/** The GitHub user whose credentials read the organization. */
	public String username;

	/** The password or personal access token of that user. */
	public String password;
}
