package com.melnevo.core.authenticate.github.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.GitHubOrganization;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Client of GitHub's REST API and of its OAuth token exchange. It authenticates with basic authentication if a
 * username is given, else with the password as token, else not at all.
 */
public class GitHubAuthClient {

	/** The API. */
	private final IGitHubApi api;

	/** Creates the client of the API at the given base URL; requests are logged to the given logger. */
	public GitHubAuthClient(String baseUrl, @Nullable String username, @Nullable String password, Logger logger) {
		Retrofit.Builder builder = Retrofit.builder(baseUrl).withHeader("Accept", "application/json")
				.withInteractionLogger(logger);
		if (username != null) {
			builder.withHeader("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		} else if (password != null) {
			builder.withHeader("Authorization", "Bearer " + password);
		}
		api = builder.create(IGitHubApi.class);
	}

	/** Returns the authenticated user. */
	public GitHubUser getUser() throws ServiceCallException {
		return api.getUser();
	}

	/** Returns the user with the given login. */
	public GitHubUser getUser(String login) throws ServiceCallException {
		return api.getUser(login);
	}

	/** Returns the organizations of the authenticated user. */
	public List<GitHubOrganization> getOrganizations() throws ServiceCallException {
		return api.getOrganizations();
	}

	/** Returns the verified e-mail addresses of the authenticated user. */
	public List<String> getVerifiedUserEMails() throws ServiceCallException {
		return api.getEmails().stream().filter(Email::verified).map(Email::email).toList();
	}

	/** Returns whether the user is a member of the organization. */
	public boolean isUserMemberOfOrganization(String organization, String username) throws ServiceCallException {
		return isFound(api.getOrganizationMembership(organization, username)) != null;
	}

	/** Returns the teams of the organization. */
	public List<GitHubTeam> getOrganizationTeams(String organization) throws ServiceCallException {
		List<GitHubTeam> teams = new ArrayList<>();
		for (int page = 1;; page++) {
			List<GitHubTeam> pageTeams = api.getOrganizationTeams(organization, page);
			if (pageTeams == null || pageTeams.isEmpty()) {
				return teams;
			}
			teams.addAll(pageTeams);
		}
	}

	/** Returns the members of the organization's team. */
	public List<GitHubUser> getTeamMembers(String organization, GitHubTeam team) throws ServiceCallException {
		return api.getTeamMembers(organization, team.slug());
	}

	/** Returns whether the user is an active member of the organization's team. */
	public boolean isUserMemberOfTeam(String organization, GitHubTeam team, String username)
			throws ServiceCallException {
		Response<Membership> response = isFound(api.getTeamMembership(organization, team.slug(), username));
		return response != null && response.body() != null && "active".equals(response.body().state());
	}

	/** Returns the teams the user is a member of in those of the given organizations the user belongs to. */
	public List<OrganizationTeam> getUserTeams(List<String> organizations, String username)
			throws ServiceCallException {
		List<OrganizationTeam> teams = new ArrayList<>();
		for (String organization : organizations) {
			if (!isUserMemberOfOrganization(organization, username)) {
				continue;
			}
			for (GitHubTeam team : getOrganizationTeams(organization)) {
				if (isUserMemberOfTeam(organization, team, username)) {
					teams.add(new OrganizationTeam(organization, team));
				}
			}
		}
		return teams;
	}

	/** Exchanges the code of an OAuth login for the user's access token. */
	public String requestUserAccessToken(String clientId, String clientSecret, String code)
			throws ServiceCallException {
		AccessToken token = api.requestAccessToken(clientId, clientSecret, code);
		if (token.accessToken() == null) {
			throw new ServiceCallException("GitHub refused the authentication code: " + token.error());
		}
		return token.accessToken();
	}

	/** Returns the response if it is successful, null if it is 404 (not found), and throws for other errors. */
	private static <T> @Nullable Response<T> isFound(Response<T> response) throws ServiceCallException {
		if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
			return null;
		}
		if (!response.isSuccessful()) {
			throw new ServiceCallException(response.raw().request().url() + " failed with " + response.code());
		}
		return response;
	}

	/**
	 * A team and the organization it belongs to.
	 *
	 * @param organizationName
	 *            the organization's login
	 * @param team
	 *            the team
	 */
	public record OrganizationTeam(String organizationName, GitHubTeam team) {
	}

	/**
	 * An e-mail address of a user.
	 *
	 * @param email
	 *            the address
	 * @param verified
	 *            whether the user verified it
	 */
	private record Email(String email, boolean verified) {
	}

	/**
	 * A membership in a team.
	 *
	 * @param state
	 *            {@code active}, or {@code pending} while an invitation is open
	 */
	private record Membership(String state) {
	}

	/**
	 * The answer of the OAuth token exchange.
	 *
	 * @param accessToken
	 *            the token, null on failure
	 * @param error
	 *            the error on failure
	 */
	private record AccessToken(@JsonProperty("access_token") @Nullable String accessToken, @Nullable String error) {
	}

	/** GitHub's REST API and OAuth token exchange. */
	private interface IGitHubApi extends IRetrofitApi {

		/** Returns the authenticated user. */
		@GET("user")
		GitHubUser getUser() throws ServiceCallException;

		/** Returns the user with the given login. */
		@GET("users/{login}")
		GitHubUser getUser(@Path("login") String login) throws ServiceCallException;

		/** Returns the organizations of the authenticated user. */
		@GET("user/orgs")
		List<GitHubOrganization> getOrganizations() throws ServiceCallException;

		/** Returns the e-mail addresses of the authenticated user. */
		@GET("user/emails")
		List<Email> getEmails() throws ServiceCallException;

		/** Answers 204 if the user is a member of the organization, else 404. */
		@GET("orgs/{org}/members/{user}")
		Response<Void> getOrganizationMembership(@Path("org") String organization, @Path("user") String username)
				throws ServiceCallException;

		/** Returns the given page (starting at 1) of the teams of the organization. */
		@GET("orgs/{org}/teams")
		List<GitHubTeam> getOrganizationTeams(@Path("org") String organization, @Query("page") int page)
				throws ServiceCallException;

		/** Returns the members of the team. */
		@GET("orgs/{org}/teams/{team}/members")
		List<GitHubUser> getTeamMembers(@Path("org") String organization, @Path("team") String teamSlug)
				throws ServiceCallException;

		/** Returns the user's membership in the team, or 404. */
		@GET("orgs/{org}/teams/{team}/memberships/{user}")
		Response<Membership> getTeamMembership(@Path("org") String organization, @Path("team") String teamSlug,
				@Path("user") String username) throws ServiceCallException;

		/** Exchanges the code of an OAuth login for an access token. */
		@FormUrlEncoded
		@POST("login/oauth/access_token")
		AccessToken requestAccessToken(@Field("client_id") String clientId,
				@Field("client_secret") String clientSecret, @Field("code") String code) throws ServiceCallException;
	}
}
