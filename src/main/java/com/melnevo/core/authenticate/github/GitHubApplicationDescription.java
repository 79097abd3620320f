package com.melnevo.core.authenticate.github;

import java.util.ArrayList;
import java.util.List;

/**
 * A GitHub OAuth application through which users log in, as set in the server option {@link #OPTION_NAME} (a JSON
 * list of these).
 */
public class GitHubApplicationDescription {

	/** The name of the server option holding the applications. */
	public static final String OPTION_NAME = "github-applications";

	/** The name of the application in the server's login URLs. */
	public String urlName;

	/** The URL of the GitHub server, e.g. {@code https://github.com}. */
	public String serverUrl;

	/** The OAuth client id of the application. */
	public String clientId;

	/** The OAuth client secret of the application. */
	public String clientSecret;

	/** Whether a user unknown to the server is created on the first login. */
	public boolean createUserOnFirstLogin;

	/** Whether the user's groups are synchronized with the user's teams on each login. */
	public boolean syncTeamsOnLogin;

	/** The prefix of the names of the groups that stand for teams. */
	public String teamGroupPrefix = "";

	/** Whether the groups of the user's teams are created when missing. */
	public boolean createTeamGroupsAutomatically;

	/** The groups a user created on first login is added to. */
	private List<String> groups = new ArrayList<>();

	/** The GitHub organizations whose members may log in. */
	private List<String> allowedOrganizations = new ArrayList<>();

	/** Returns the groups a user created on first login is added to. */
	public List<String> getGroups() {
		return groups;
	}

	/** Returns the GitHub organizations whose members may log in. */
	public List<String> getAllowedOrganizations() {
		return allowedOrganizations;
	}
}
