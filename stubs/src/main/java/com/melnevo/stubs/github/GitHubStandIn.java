package com.melnevo.stubs.github;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for GitHub's server (not the product's code): a small HTTP server on 127.0.0.1 that answers the part of
 * GitHub's REST API (under {@code /api/v3}, as a GitHub Enterprise server does) and the OAuth token exchange
 * ({@code POST /login/oauth/access_token}) that the product's GitHub login and user sync call. Every answer is
 * computed from the JSON data file it is given, read anew for each request, so that the file can be changed while
 * the stand-in runs; what the file lacks is answered with 404. The file holds {@code users} (login, id, name, email,
 * token, emails with email/verified/primary), {@code organizations} (login, id, members, teams with name, slug,
 * members) and {@code codes} (OAuth code to login). A request is authenticated by a user's token, sent as bearer
 * token or as the password of basic authentication; the token exchange needs none.
 * <p>
 * Start: {@code GitHubStandIn DATA_FILE [PORT]} (port 0 or none picks a free port); it prints its URL.
 */
public class GitHubStandIn {

	/** Reads the data file and writes the answers. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The prefix of the API paths. */
	private static final String API_PREFIX = "/api/v3/";

	/** The number of teams in one page of an answer, GitHub's default. */
	private static final int TEAMS_PAGE_SIZE = 30;

	/** The data file. */
	private final Path dataFile;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the stand-in on the given port of 127.0.0.1 (0 for a free one) with the given data file. */
	public GitHubStandIn(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in from the command line. */
	public static void main(String[] args) throws IOException {
		GitHubStandIn standIn = new GitHubStandIn(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("GitHub stand-in serving " + args[0] + " at " + standIn.getUrl());
	}

	/** Returns the URL of the server, e.g. {@code http://127.0.0.1:8089}. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Answers one request. */
	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			JsonNode data = MAPPER.readTree(dataFile.toFile());
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/login/oauth/access_token") && exchange.getRequestMethod().equals("POST")) {
				send(exchange, HTTP_OK, exchangeCode(data, parseForm(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8))));
				return;
			}
			JsonNode user = findByToken(data, exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				send(exchange, HTTP_UNAUTHORIZED, MAPPER.createObjectNode().put("message", "Bad credentials"));
			} else if (!path.startsWith(API_PREFIX)) {
				send(exchange, HTTP_NOT_FOUND, null);
			} else {
				answerApi(exchange, data, user, path.substring(API_PREFIX.length()).split("/"));
			}
		}
	}

	/** Answers an API request of the authenticated user; the path is split at slashes. */
	private static void answerApi(HttpExchange exchange, JsonNode data, JsonNode user, String[] path)
			throws IOException {
		String login = user.path("login").asText();
		String route = String.join("/", path).replaceAll("^(orgs|users)/[^/]+", "$1/*")
				.replaceAll("(teams|members|memberships)/[^/]+", "$1/*");
		JsonNode organization = path.length > 1 ? find(data.path("organizations"), "login", path[1]) : null;
		JsonNode team = path.length > 3 && organization != null ? find(organization.path("teams"), "slug", path[3])
				: null;
		switch (route) {
		case "user" -> send(exchange, HTTP_OK, account(user, true));
		case "user/emails" -> send(exchange, HTTP_OK, user.path("emails"));
		case "user/orgs" -> {
			ArrayNode organizations = MAPPER.createArrayNode();
			for (JsonNode candidate : data.path("organizations")) {
				if (contains(candidate.path("members"), login)) {
					organizations.add(account(candidate, false));
				}
			}
			send(exchange, HTTP_OK, organizations);
		}
		case "users/*" -> {
			JsonNode requested = find(data.path("users"), "login", path[1]);
			send(exchange, requested == null ? HTTP_NOT_FOUND : HTTP_OK,
					requested == null ? null : account(requested, true));
		}
		case "orgs/*/members/*" -> send(exchange,
				organization != null && contains(organization.path("members"), path[3]) ? HTTP_NO_CONTENT
						: HTTP_NOT_FOUND, null);
		case "orgs/*/teams" -> {
			// GitHub answers lists in pages of 30 by default; the query's page counts from 1.
			String query = exchange.getRequestURI().getQuery();
			int firstIndex = (Integer.parseInt(parseForm(query == null ? "" : query).getOrDefault("page", "1")) - 1)
					* TEAMS_PAGE_SIZE;
			ArrayNode teams = MAPPER.createArrayNode();
			for (int i = firstIndex; organization != null && i < firstIndex + TEAMS_PAGE_SIZE
					&& i < organization.path("teams").size(); i++) {
				teams.add(team(organization.path("teams").get(i)));
			}
			send(exchange, organization == null ? HTTP_NOT_FOUND : HTTP_OK, teams);
		}
		case "orgs/*/teams/*/members" -> {
			ArrayNode members = MAPPER.createArrayNode();
			if (team != null) {
				for (JsonNode member : team.path("members")) {
					JsonNode memberUser = find(data.path("users"), "login", member.asText());
					members.add(memberUser == null ? MAPPER.createObjectNode().put("login", member.asText())
							: account(memberUser, false));
				}
			}
			send(exchange, team == null ? HTTP_NOT_FOUND : HTTP_OK, members);
		}
		case "orgs/*/teams/*/memberships/*" -> {
			boolean member = team != null && contains(team.path("members"), path[5]);
			send(exchange, member ? HTTP_OK : HTTP_NOT_FOUND,
					member ? MAPPER.createObjectNode().put("state", "active").put("role", "member") : null);
		}
		default -> send(exchange, HTTP_NOT_FOUND, null);
		}
	}

	/** Answers the OAuth token exchange: the code's user's token, or GitHub's error for an unknown code. */
	private static JsonNode exchangeCode(JsonNode data, Map<String, String> form) {
		String login = data.path("codes").path(form.getOrDefault("code", "")).asText(null);
		JsonNode user = login == null ? null : find(data.path("users"), "login", login);
		if (user == null || form.get("client_id") == null) {
			return MAPPER.createObjectNode().put("error", "bad_verification_code");
		}
		return MAPPER.createObjectNode().put("access_token", user.path("token").asText()).put("token_type", "bearer");
	}

	/** Returns the user whose token the Authorization header carries, or null. */
	private static JsonNode findByToken(JsonNode data, String authorization) {
		if (authorization == null) {
			return null;
		}
		String token = authorization.replaceFirst("^(?i)(bearer|token) ", "");
		if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8);
			token = credentials.substring(credentials.indexOf(':') + 1);
		}
		return find(data.path("users"), "token", token);
	}

	/** Returns the account fields of a user or organization; with details, also name and e-mail. */
	private static ObjectNode account(JsonNode account, boolean details) {
		ObjectNode result = MAPPER.createObjectNode().put("login", account.path("login").asText())
				.put("id", account.path("id").asLong());
		if (details) {
			result.set("name", account.path("name"));
			result.set("email", account.path("email"));
		}
		return result;
	}

	/** Returns the fields of a team. */
	private static ObjectNode team(JsonNode team) {
		return MAPPER.createObjectNode().put("name", team.path("name").asText()).put("slug",
				team.path("slug").asText());
	}

	/** Returns the element of the array whose field has the given value, or null. */
	private static JsonNode find(JsonNode array, String field, String value) {
		for (JsonNode element : array) {
			if (element.path(field).asText().equals(value)) {
				return element;
			}
		}
		return null;
	}

	/** Returns whether the array holds the given text. */
	private static boolean contains(JsonNode array, String text) {
		for (JsonNode element : array) {
			if (element.asText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** Parses a URL-encoded form. */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Sends the status and the JSON body (none if null). */
	private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
	}
}
