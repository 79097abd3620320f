package com.melnevo.index.webhook;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.runtime.ServerMain;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.stubs.webhook.WebhookReceiverStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;

/** Tests the commit-analyzed webhook through the server start against the webhook receiver stand-in. */
class CommitAnalyzedWebhookTriggerTest {

	/** The folder of the storage folder and the files. */
	@TempDir
	private Path folder;

	/** Runs the server start on the storage folder and expects success. */
	private void run(String... arguments) {
		String[] commandLine = new String[arguments.length + 1];
		commandLine[0] = folder.resolve("storage").toString();
		System.arraycopy(arguments, 0, commandLine, 1, arguments.length);
		assertThat(ServerMain.run(commandLine, new PrintStream(new ByteArrayOutputStream()))).isZero();
	}

	/** Sets the server option to the JSON. */
	private void setOption(String name, String json) throws Exception {
		run("set-option", name, Files.writeString(folder.resolve(name + ".json"), json).toString());
	}

	/** The webhook posts the project, commit, revision and churn counts; in shadow mode it posts nothing. */
	@Test
	void postsProjectCommitAndChurnCountsUnlessInShadowMode() throws Exception {
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		FileStorageSystem storage = new FileStorageSystem(folder.resolve("storage"));
		new FindingChurnCountIndex(storage.openStore("p/finding-churn-count"))
				.setEntry(new FindingChurnCount(commit, 3, 1, 2, 0, 0));
		new RepositoryLogIndex(storage.openStore("p/repository-log"))
				.setEntry(new RepositoryLogEntryAggregate(commit, "abc123"));
		Path record = folder.resolve("received.txt");
		WebhookReceiverStandIn receiver = new WebhookReceiverStandIn(0, record);
		receiver.start();
		try {
			setOption(WebhookSender.URL_OPTION_NAME, "\"" + receiver.getUrl() + "\"");
			run("step", CommitAnalyzedWebhookTrigger.class.getName(), "p", "main:1000");
			assertThat(Files.readAllLines(record)).singleElement().asString().contains("\"project\":\"p\"",
					"\"commit\":\"main:1000\"", "\"revision\":\"abc123\"", "\"addedFindings\":3",
					"\"removedFindings\":1", "\"findingsInChangedCode\":2");
			setOption("shadow-mode", "true");
			run("step", CommitAnalyzedWebhookTrigger.class.getName(), "p", "main:1000");
			assertThat(Files.readAllLines(record)).hasSize(1);
		} finally {
			receiver.stop();
		}
	}
}
