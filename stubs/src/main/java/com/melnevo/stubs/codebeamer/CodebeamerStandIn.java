package com.melnevo.stubs.codebeamer;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

/**
 * STAND-IN for a Codebeamer server (not the product's code): a small HTTP server on 127.0.0.1 that answers the part
 * of Codebeamer's REST API (v3, under {@code /cb/api/}) that the product's Codebeamer client calls. Every answer is
 * computed from the JSON data file it is given, read anew for each request: {@code items} (id, name, description,
 * descriptionFormat, version, fields as Codebeamer's field lists), {@code associations} and {@code references}
 * (id, name, from, to, type, ... as Codebeamer returns an association). An item's relations are computed from
 * these: associations from it are outgoing, those to it incoming; references from it are upstream, those to it
 * downstream. What the file lacks is answered with 404.
 * <p>
 * Start: {@code CodebeamerStandIn DATA_FILE [PORT]} (port 0 or none picks a free port); it prints its API URL.
 */
public class CodebeamerStandIn {

	/** Reads the data file and writes the answers. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The prefix of the API paths. */
	private static final String API_PREFIX = "/cb/api/v3/";

	/** The data file. */
	private final Path dataFile;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the stand-in on the given port of 127.0.0.1 (0 for a free one) with the given data file. */
	public CodebeamerStandIn(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in from the command line. */
	public static void main(String[] args) throws IOException {
		CodebeamerStandIn standIn = new CodebeamerStandIn(Path.of(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Codebeamer stand-in serving " + args[0] + " at " + standIn.getApiUrl());
	}

	/** Returns the base URL of the API, e.g. {@code http://127.0.0.1:8090/cb/api/}. */
	public String getApiUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cb/api/";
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
			String[] parts = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()).split("/") : new String[0];
			JsonNode answer = null;
			if (parts.length >= 2 && parts[1].matches("\\d+")) {
				int id = Integer.parseInt(parts[1]);
				JsonNode item = find(data.path("items"), id);
				if (parts[0].equals("associations")) {
					answer = find(data.path("associations"), id);
					answer = answer != null ? answer : find(data.path("references"), id);
				} else if (parts[0].equals("items") && item != null) {
					answer = switch (parts.length == 2 ? "" : parts[2]) {
						case "" -> ((ObjectNode) item.deepCopy()).without("fields");
						case "fields" -> item.has("fields") ? item.get("fields") : MAPPER.createObjectNode();
						case "relations" -> relations(data, id);
						default -> null;
					};
				}
			}
			byte[] bytes = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(answer == null ? HTTP_NOT_FOUND : HTTP_OK,
					bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				exchange.getResponseBody().write(bytes);
			}
		}
	}

	/** Computes the relations of the item with the given id from the associations and references. */
	private static ObjectNode relations(JsonNode data, int itemId) {
		ObjectNode result = MAPPER.createObjectNode();
		ArrayNode incoming = result.putArray("incomingAssociations");
		ArrayNode outgoing = result.putArray("outgoingAssociations");
		ArrayNode upstream = result.putArray("upstreamReferences");
		ArrayNode downstream = result.putArray("downstreamReferences");
		for (JsonNode association : data.path("associations")) {
			addRelation(data, association, itemId, outgoing, "OutgoingTrackerItemAssociation", incoming,
					"IncomingTrackerItemAssociation");
		}
		for (JsonNode reference : data.path("references")) {
			addRelation(data, reference, itemId, upstream, "UpstreamTrackerItemReference", downstream,
					"DownstreamTrackerItemReference");
		}
		int count = incoming.size() + outgoing.size() + upstream.size() + downstream.size();
		return result.put("itemCount", count).put("page", 1).put("pageSize", Math.max(count, 1))
				.put("isLastPage", true).set("itemId", revision(data, itemId));
	}

	/**
	 * Adds the relation to the list of relations from the item (if it starts at the item) or to it (if it ends
	 * there), with the item at the other end and the given type.
	 */
	private static void addRelation(JsonNode data, JsonNode relation, int itemId, ArrayNode fromItem,
			String fromType, ArrayNode toItem, String toType) {
		int from = relation.path("from").path("id").asInt();
		int to = relation.path("to").path("id").asInt();
		if (from == itemId || to == itemId) {
			(from == itemId ? fromItem : toItem).addObject().put("id", relation.path("id").asInt())
					.put("type", from == itemId ? fromType : toType)
					.set("itemRevision", revision(data, from == itemId ? to : from));
		}
	}

	/** Returns the id and version of the item with the given id (version 1 if the file has none). */
	private static ObjectNode revision(JsonNode data, int itemId) {
		JsonNode item = find(data.path("items"), itemId);
		return MAPPER.createObjectNode().put("id", itemId)
				.put("version", item == null ? 1 : item.path("version").asInt(1));
	}

	/** Returns the element of the array with the given id, or null. */
	private static JsonNode find(JsonNode array, int id) {
		for (JsonNode element : array) {
			if (element.path("id").asInt() == id) {
				return element;
			}
		}
		return null;
	}
}
