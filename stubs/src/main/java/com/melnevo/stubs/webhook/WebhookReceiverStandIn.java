package com.melnevo.stubs.webhook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * STAND-IN for a receiver of the server's webhooks (an outside service). A JDK HTTP server on 127.0.0.1 (port as a
 * setting) that records the body of each request it is sent as one line of a file and prints it.
 */
public class WebhookReceiverStandIn {

	/** The file the bodies are appended to. */
	private final Path recordFile;

	/** The HTTP server. */
	private final HttpServer server;

	/** Creates the receiver on the given port (0 for any free one), recording to the given file. */
	public WebhookReceiverStandIn(int port, Path recordFile) throws IOException {
		this.recordFile = recordFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::record);
	}

	/** Starts receiving. */
	public void start() {
		server.start();
	}

	/** Stops receiving. */
	public void stop() {
		server.stop(0);
	}

	/** Returns the URL that webhooks are sent to. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/webhook";
	}

	/** Records the request's body as one line and answers with no content. */
	private synchronized void record(HttpExchange exchange) throws IOException {
		try (exchange) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					.replace('\n', ' ');
			Files.writeString(recordFile, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + body);
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
		}
	}

	/** Starts the receiver with the port and record file given on the command line. */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: WebhookReceiverStandIn PORT RECORD_FILE");
			System.exit(2);
		}
		WebhookReceiverStandIn receiver = new WebhookReceiverStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
		receiver.start();
		System.out.println("Webhook receiver at " + receiver.getUrl() + ", recording to " + args[1]);
	}
}
