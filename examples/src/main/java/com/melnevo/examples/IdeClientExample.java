package com.melnevo.examples;

import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.impl.LegacyIdeServiceClient;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.io.PrintStream;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * EXAMPLE of a host of the IDE clients (the IDE itself cannot run here): it does what the IDE does with a product
 * server, against the server given on the command line (the product-server stand-in in stubs/). Through the
 * {@link MelnevoConnectorService} it lists the projects and branches, prints a file's findings, marks the first as
 * false positive and shows it gone, and shows the server state for a wrong access key; then it does the same with
 * the {@link LegacyIdeServiceClient} on the legacy URLs.
 */
public class IdeClientExample {

	/** Where the example prints. */
	private final PrintStream out;

	/** The URL of the server. */
	private final String url;

	/** The user. */
	private final String user;

	/** The access key. */
	private final String key;

	/** Constructor. */
	public IdeClientExample(PrintStream out, String url, String user, String key) {
		this.out = out;
		this.url = url;
		this.user = user;
		this.key = key;
	}

	/** Runs the steps through the connector service for the file of the project. */
	public void runConnectorService(PublicProjectId project, String uniformPath) throws ServiceCallException {
		ServerStateBroadcastService broadcast = new ServerStateBroadcastService();
		MelnevoConnectorService connector = new MelnevoConnectorService(broadcast);
		NamedServerDetails server = new NamedServerDetails("stand-in", url, user, key);
		out.println("Connected: " + connector.canConnect(server) + " (" + broadcast.getServerState(server).get() + ")");
		out.println("Projects: " + connector.getProjects(server));
		out.println("Branches: " + connector.getBranches(server, project));
		String branch = connector.getValidatedBranch(server, project, null);
		out.println("Default branch: " + branch);
		CommitDescriptor head = CommitDescriptor.latestOnBranch(branch);
		FindingsWithCount findings = connector.getFindings(server, project, UniformPath.parse(uniformPath), head, false);
		List<TrackedFinding> shown = print(uniformPath, findings);
		if (!shown.isEmpty()) {
			String id = shown.getFirst().getId();
			out.println("Mark as false positive: " + id + " -> " + connector.addFindingBlacklistInfo(server, project,
					branch, new FindingBlacklistInfo(id, EFindingBlacklistType.FALSE_POSITIVE)));
			findings = connector.getFindings(server, project, UniformPath.parse(uniformPath), head, false);
			print(uniformPath, findings);
			out.println("Finding " + id + " gone: " + findings.getFindings().stream().noneMatch(f -> f.getId().equals(id)));
		}
		NamedServerDetails wrongKey = new NamedServerDetails("wrong key", url, user, key + "-wrong");
		try {
			connector.getProjects(wrongKey);
		} catch (ServiceCallException e) {
			out.println("Wrong key: " + e.getMessage());
		}
		out.println("Server state with wrong key: " + broadcast.getServerState(wrongKey).orElse(null));
	}

	/** Runs the same steps with the legacy client. */
	public void runLegacyClient(PublicProjectId project, String uniformPath) throws ServiceCallException {
		IIdeServiceClient client = LegacyIdeServiceClient.create(new ServerDetails(url, user, key),
				ServiceClientUtils::getHttpClient);
		out.println("Legacy connected: " + client.canConnect());
		out.println("Legacy projects: " + client.getProjects());
		out.println("Legacy branches: " + client.getActiveBranches(project));
		String branch = client.getDefaultBranch(project);
		out.println("Legacy default branch: " + branch);
		CommitDescriptor head = CommitDescriptor.latestOnBranch(branch);
		List<TrackedFinding> shown = print(uniformPath, client.getFindings(project, uniformPath, head, null, false));
		if (!shown.isEmpty()) {
			String id = shown.getFirst().getId();
			out.println("Legacy mark as false positive: " + id + " -> " + client.addFindingBlacklistInfo(project,
					new FindingBlacklistInfo(id, EFindingBlacklistType.FALSE_POSITIVE), branch));
			FindingsWithCount findings = client.getFindings(project, uniformPath, head, null, false);
			print(uniformPath, findings);
			out.println("Finding " + id + " gone: " + findings.getFindings().stream().noneMatch(f -> f.getId().equals(id)));
		}
		try {
			LegacyIdeServiceClient.create(new ServerDetails(url, user, key + "-wrong"), ServiceClientUtils::getHttpClient);
		} catch (ServiceCallException e) {
			out.println("Legacy server state with wrong key: " + MelnevoConnectorUtils.deduceServerStateFromException(e));
		}
	}

	/** Prints the findings and returns them. */
	private List<TrackedFinding> print(String uniformPath, FindingsWithCount findings) {
		out.println("Findings of " + uniformPath + ": " + findings.getOverallFindingsCount() + " ("
				+ findings.getFalsePositivesCount() + " false positives, " + findings.getToleratedFindingsCount()
				+ " tolerated left out)");
		findings.getFindings().forEach(finding -> out.println("  " + finding));
		return findings.getFindings();
	}

	/** Runs the example: <code>URL USER ACCESS_KEY PROJECT FILE</code>. */
	public static void main(String[] args) throws ServiceCallException {
		if (args.length != 5) {
			System.err.println("Usage: IdeClientExample URL USER ACCESS_KEY PROJECT UNIFORM_PATH_OF_FILE");
			System.exit(2);
		}
		IdeClientExample example = new IdeClientExample(System.out, args[0], args[1], args[2]);
		example.runConnectorService(new PublicProjectId(args[3]), args[4]);
		example.runLegacyClient(new PublicProjectId(args[3]), args[4]);
	}
}
