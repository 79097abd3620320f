package com.melnevo.core.authenticate.github;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.runtime.ServerMain;
import com.melnevo.stubs.github.GitHubStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the GitHub user sync and the OAuth login through the server start against the GitHub stand-in. */
class GitHubSyncAndLoginTest {

	/** The example data and options. */
	private static final Path EXAMPLE = Path.of("stubs/github-example");

	/** The sync trigger's class name. */
	private static final String SYNC = GitHubAuthorizationSynchronizeTriggerAuto.class.getName();

	/** The folder of the storage, the stand-in's data and the options. */
	@TempDir
	Path folder;

	/** The stand-in. */
	private GitHubStandIn standIn;

	/** The output of the last command. */
	private String output;

	/** Starts the stand-in on a free port and sets the options pointing at it. */
	@BeforeEach
	void setUp() throws IOException {
		Files.copy(EXAMPLE.resolve("data-v1.json"), folder.resolve("data.json"));
		standIn = new GitHubStandIn(folder.resolve("data.json"), 0);
		for (String option : new String[] { "organizations", "applications" }) {
			Files.writeString(folder.resolve(option + ".json"), Files.readString(EXAMPLE.resolve(option + ".json"))
					.replace("http://127.0.0.1:18089", standIn.getUrl()));
			assertThat(server("set-option", "github-" + option, folder.resolve(option + ".json").toString()))
					.isZero();
		}
	}

	/** Stops the stand-in. */
	@AfterEach
	void tearDown() {
		standIn.stop();
	}

	/** The sync imports the members of an imported team and the user's other teams, then removes a leaver. */
	@Test
	void syncCreatesUsersAndGroupsThenRemovesMemberWhoLeft() throws IOException {
		assertThat(server("import-group", standIn.getUrl(), "Developers")).isZero();
		assertThat(server("run", SYNC)).isZero();
		assertThat(server("list")).isZero();
		assertThat(output).contains("User alice (Alice Smith, alice@example.com, GitHubOAuth:" + standIn.getUrl())
				.contains("User bob (Bob, , GitHubOAuth:").contains("Developers (GITHUB Developers at "
						+ standIn.getUrl() + "): alice, bob\n")
				.contains("Ops (GITHUB Ops at " + standIn.getUrl() + "): alice\n");

		Files.copy(EXAMPLE.resolve("data-v2.json"), folder.resolve("data.json"),
				StandardCopyOption.REPLACE_EXISTING);
		assertThat(server("run", SYNC)).isZero();
		assertThat(server("list")).isZero();
		assertThat(output).contains("Developers (GITHUB Developers at " + standIn.getUrl() + "): alice\n")
				.contains("User bob");
	}

	/**
	 * A member of an allowed organization logs in, is created with verified e-mails as aliases and gets the groups of
	 * its teams; a user of another organization is refused.
	 */
	@Test
	void loginCreatesUserAndRefusesUnknownOrganization() {
		assertThat(server("github-login", "acme-login", "code-alice")).isZero();
		assertThat(server("github-login", "acme-login", "code-carol")).isOne();
		assertThat(output).startsWith("Login refused");
		assertThat(server("list")).isZero();
		assertThat(output).contains("User alice (Alice Smith, alice@example.com, GitHubOAuth)")
				.contains("alice@work.example.com").doesNotContain("alice@old.example.com").doesNotContain("carol")
				.contains("gh-Developers (GITHUB Developers at acme): alice");
	}

	/** A team that GitHub answers on the second page of the organization's teams still gives its group. */
	@Test
	void loginFindsTeamBeyondFirstPage() throws IOException {
		String data = Files.readString(folder.resolve("data.json"));
		Files.writeString(folder.resolve("data.json"), data.replace("\"teams\": [{\"name\": \"Developers\"",
				"\"teams\": [" + "{\"name\": \"T\", \"slug\": \"t\", \"members\": []},".repeat(30)
						+ "{\"name\": \"Developers\""));
		assertThat(server("github-login", "acme-login", "code-alice")).isZero();
		assertThat(server("list")).isZero();
		assertThat(output).contains("gh-Developers (GITHUB Developers at acme): alice");
	}

	/** Runs the server start on the storage folder and keeps its output. */
	private int server(String... command) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String[] args = new String[command.length + 1];
		args[0] = folder.resolve("storage").toString();
		System.arraycopy(command, 0, args, 1, command.length);
		int status = ServerMain.run(args, new PrintStream(bytes, true, StandardCharsets.UTF_8));
		output = bytes.toString(StandardCharsets.UTF_8);
		return status;
	}
}
