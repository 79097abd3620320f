package com.melnevo.core.runtime;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.MultiThreadedTriggerBase;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.TempFileFactory;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubAuthenticationUtils;
import com.melnevo.core.authenticate.github.GitHubProvider;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.instance.InstanceBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ExternalUploadCommitIndex;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.report.ParsedReportIndex.ParsedReport;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.ReportPartitionOriginIndex.EReportDeletionBehavior;
import com.melnevo.index.resource.ReportPartitionOriginIndex.ReportPartitionOrigin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import eu.galriro.check.framework.scanner.ELanguage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Start of the server engine. Opens the storage folder given first on the command line (a file-backed storage
 * system, so that runs build on each other), creates the index layer on it and runs the command that follows:
 * <ul>
 * <li>{@code run TRIGGER_CLASS}: runs the trigger through its lifecycle (init, execute, post-trigger actions)</li>
 * <li>{@code backup-export TARGET [PROJECT ...]}: queues a backup of the global data and the given projects (their
 * internal ids) to the target (a file) and runs the {@link BackupExportTrigger} (the backup service is missing)</li>
 * <li>{@code backup-import TARGET [USER ACCESS_KEY]}: restores the stores of the backup at the target (a file, or
 * {@code ts+http://HOST:PORT/api/backups/export/ID} for the backup of another instance, read with the credentials
 * given here or stored before for that instance)</li>
 * <li>{@code set-option NAME FILE}: sets the server option to the JSON in the file (the options service that sets
 * them is missing)</li>
 * <li>{@code import-group SERVER_URL TEAM}: imports the team of the GitHub organization set for the server as a
 * group, whose members the periodic sync then keeps (the admin service that imports groups is missing)</li>
 * <li>{@code github-login APPLICATION CODE}: logs in through the GitHub application with the given URL name with
 * the code of an OAuth login, as the login service (missing) does</li>
 * <li>{@code list}: lists the users and groups</li>
 * <li>{@code step STEP_CLASS PROJECT [BRANCH:TIMESTAMP] [PARAMETER=VALUE ...]}: runs the analysis step for the
 * project (its internal id) and the commit, with the given step parameters</li>
 * <li>{@code upload-report PROJECT BRANCH:TIMESTAMP FORMAT FILE [PARTITION]}: stores an analysis report for the commit
 * in the project's report content, as the upload service (missing) does</li>
 * <li>{@code delete-report PROJECT REPORT_PATH}: deletes a stored report</li>
 * <li>{@code reports PROJECT}: lists the parsed reports, the status of each commit's reports and the commit tree</li>
 * <li>{@code upload-code PROJECT FOLDER}: stores the files of the folder whose language is known as the project's token
 * elements, as the code upload (missing) does</li>
 * <li>{@code dependencies PROJECT}: lists the type dependencies that the dependency extraction stored</li>
 * </ul>
 */
public final class ServerMain {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The usage message. */
	private static final String USAGE = "Usage: ServerMain STORAGE_FOLDER COMMAND [ARGUMENTS]\n"
			+ "  run TRIGGER_CLASS       runs the trigger with the given class name\n"
			+ "  backup-export TARGET [PROJECT ...]     writes a backup to the target\n"
			+ "  backup-import TARGET [USER ACCESS_KEY] restores a backup from the target\n"
			+ "  set-option NAME FILE    sets the server option to the JSON in the file\n"
			+ "  import-group SERVER_URL TEAM   imports a GitHub team as a group\n"
			+ "  github-login APPLICATION CODE  logs in through a GitHub application\n"
			+ "  list                    lists the users and groups\n"
			+ "  step STEP_CLASS PROJECT [BRANCH:TIMESTAMP] [PARAMETER=VALUE ...]   runs an analysis step\n"
			+ "  upload-report PROJECT BRANCH:TIMESTAMP FORMAT FILE [PARTITION]   stores an analysis report\n"
			+ "  delete-report PROJECT REPORT_PATH   deletes a stored analysis report\n"
			+ "  reports PROJECT         lists the parsed reports, their status and the commit tree\n"
			+ "  upload-code PROJECT FOLDER   stores the folder's source files as the project's token elements\n"
			+ "  dependencies PROJECT    lists the stored type dependencies";

	/** The storage folder. */
	private final Path storageFolder;

	/** The index layer on the storage folder. */
	private final IndexLayer indexLayer;

	/** Where results are printed. */
	private final PrintStream out;

	/** The locks handed out by the lock provider, by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Opens the storage folder and creates the index layer. */
	private ServerMain(Path storageFolder, PrintStream out) throws Exception {
		this.storageFolder = storageFolder;
		this.out = out;
		indexLayer = new IndexLayer(new FileStorageSystem(storageFolder), new IMessageBroker() {
		});
	}

	/** Runs the command given on the command line and exits with its status. */
	public static void main(String[] args) {
		System.exit(run(args, System.out));
	}

	/**
	 * Runs the command that the given command line names and returns the exit status: 0 on success, 1 on failure, 2
	 * for a wrong command line.
	 */
	public static int run(String[] args, PrintStream out) {
		if (args.length < 2) {
			out.println(USAGE);
			return 2;
		}
		List<String> arguments = Arrays.asList(args).subList(2, args.length);
		try {
			ServerMain server = new ServerMain(Path.of(args[0]), out);
			return switch (args[1]) {
				case "backup-export" -> arguments.isEmpty() ? usage(out) : server.exportBackup(arguments);
				case "backup-import" -> arguments.size() == 1 || arguments.size() == 3 ? server.importBackup(arguments)
						: usage(out);
				case "run" -> arguments.size() == 1 ? server.runTrigger(arguments.getFirst()) : usage(out);
				case "set-option" -> arguments.size() == 2 ? server.setOption(arguments.get(0), arguments.get(1))
						: usage(out);
				case "import-group" -> arguments.size() == 2 ? server.importGroup(arguments.get(0), arguments.get(1))
						: usage(out);
				case "github-login" -> arguments.size() == 2 ? server.gitHubLogin(arguments.get(0), arguments.get(1))
						: usage(out);
				case "list" -> arguments.isEmpty() ? server.list() : usage(out);
				case "step" -> arguments.size() >= 2 ? server.runStep(arguments) : usage(out);
				case "upload-report" -> arguments.size() == 4 || arguments.size() == 5 ? server.uploadReport(arguments)
						: usage(out);
				case "delete-report" -> arguments.size() == 2 ? server.deleteReport(arguments.get(0), arguments.get(1))
						: usage(out);
				case "reports" -> arguments.size() == 1 ? server.listReports(arguments.getFirst()) : usage(out);
				case "upload-code" -> arguments.size() == 2 ? server.uploadCode(arguments.get(0), arguments.get(1))
						: usage(out);
				case "dependencies" -> arguments.size() == 1 ? server.listDependencies(arguments.getFirst()) : usage(out);
				default -> usage(out);
			};
		} catch (Exception e) {
			LOGGER.debug("Command {} failed", args[1], e);
			out.println("Error: " + e.getMessage());
			return 1;
		}
	}

	/** Prints the usage message and returns the status for a wrong command line. */
	private static int usage(PrintStream out) {
		out.println(USAGE);
		return 2;
	}

	/** Sets the server option with the given name to the JSON in the given file. */
	private int setOption(String name, String file) throws Exception {
		indexLayer.openGlobalIndex(ServerOptionIndex.class).setOption(name, Files.readString(Path.of(file)));
		out.println("Option " + name + " set.");
		return 0;
	}

	/** Imports the GitHub team as a group. */
	private int importGroup(String serverUrl, String team) throws Exception {
		UserGroup group = new GitHubProvider(indexLayer.getGlobalStorageSystem(), indexLayer.getMessageBroker())
				.importGroup(team, serverUrl);
		out.println("Group " + group);
		return 0;
	}

	/** Logs in through the GitHub application with the given URL name with the code of an OAuth login. */
	private int gitHubLogin(String urlName, String code) throws Exception {
		List<GitHubApplicationDescription> applications = indexLayer.openGlobalIndex(ServerOptionIndex.class)
				.getOption(GitHubApplicationDescription.OPTION_NAME, new TypeReference<>() {
				});
		GitHubApplicationDescription application = applications == null ? null
				: applications.stream().filter(candidate -> urlName.equals(candidate.urlName)).findFirst()
						.orElse(null);
		if (application == null) {
			out.println("No GitHub application " + urlName + " is set.");
			return 1;
		}
		String accessToken = GitHubAuthenticationUtils.requestAccessToken(code, application);
		Optional<User> user = GitHubAuthenticationUtils.getOrCreateAuthenticatedUser(accessToken,
				application.serverUrl, application, indexLayer.openGlobalIndex(UserIndex.class),
				indexLayer.openGlobalIndex(UserGroupIndex.class), indexLayer.openGlobalIndex(OAuthTokenIndex.class),
				indexLayer.getMessageBroker());
		if (user.isEmpty()) {
			out.println("Login refused: the GitHub user is in none of the organizations allowed for " + urlName
					+ ", or is unknown and users are not created on first login.");
			return 1;
		}
		out.println("Logged in: " + user.get());
		return 0;
	}

	/**
	 * Queues a backup export to the target given first, of the global data and the projects that follow, runs the
	 * export trigger and prints the backup's status.
	 */
	private int exportBackup(List<String> arguments) throws Exception {
		BackupExportStatusIndex statusIndex = indexLayer.openGlobalIndex(BackupExportStatusIndex.class);
		BackupExportStatus status = new BackupExportStatus(String.valueOf(System.currentTimeMillis()),
				new BackupExportOptions(arguments.getFirst(), arguments.subList(1, arguments.size())));
		statusIndex.updateStatus(status);
		runTrigger(BackupExportTrigger.class.getName());
		status = statusIndex.getStatus(status.getId());
		out.println(status);
		return status.getStatus() == EBackupStatus.SUCCESS ? 0 : 1;
	}

	/**
	 * Restores the stores of the backup at the target given first; the user and access key that may follow are
	 * stored as the credentials of the instance that a {@code ts+} target names, once the target accepts them.
	 */
	private int importBackup(List<String> arguments) throws Exception {
		ExternalCredentialsIndex credentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		InstanceCredentials credentials = arguments.size() == 3
				? new InstanceCredentials(arguments.get(1), arguments.get(2))
				: null;
		IBackupTarget target = credentials != null && arguments.getFirst().startsWith(InstanceBackupTarget.PREFIX)
				? new InstanceBackupTarget(URI.create(arguments.getFirst()), credentials, LOGGER)
				: BackupTargetFactory.getReadTarget(arguments.getFirst(), credentialsIndex, LOGGER);
		String problem = target.validate();
		if (problem != null) {
			out.println("Cannot import: " + problem);
			return 1;
		}
		if (credentials != null && arguments.getFirst().startsWith(InstanceBackupTarget.PREFIX)) {
			credentialsIndex.setInstanceCredentials(URI.create(arguments.getFirst()), credentials);
		}
		try (InputStream input = target.getInputStream()) {
			int stores = BackupReader.restoreBackupZip(input, indexLayer.getGlobalStorageSystem().storageSystem());
			out.println("Restored " + stores + " stores.");
		}
		return 0;
	}

	/** Lists the users with their aliases and the groups with their members. */
	private int list() throws Exception {
		for (User user : indexLayer.openGlobalIndex(UserIndex.class).getAllUsers()) {
			out.println("User " + user + " aliases " + user.getAliases());
		}
		for (UserGroup group : indexLayer.openGlobalIndex(UserGroupIndex.class).getAllUserGroups().getSecondList()) {
			out.println("Group " + group);
		}
		return 0;
	}

	/** Runs the trigger with the given class name, for no project. */
	private int runTrigger(String triggerClassName) throws Exception {
		return runTrigger(new TriggerBuilder<>(Class.forName(triggerClassName)
				.asSubclass(MultiThreadedTriggerBase.class)), new JobDescriptor(null, null));
	}

	/**
	 * Runs the analysis step with the class name given first for the project given second, with the commit
	 * ({@code BRANCH:TIMESTAMP}) and the step parameters ({@code NAME=VALUE}) that follow. A change retriever of
	 * external uploads is configured as the engine schedules it.
	 */
	private int runStep(List<String> arguments) throws Exception {
		Class<? extends MultiThreadedTriggerBase> stepClass = Class.forName(arguments.getFirst())
				.asSubclass(MultiThreadedTriggerBase.class);
		TriggerBuilder<? extends MultiThreadedTriggerBase> builder = new TriggerBuilder<>(stepClass);
		if (ExternalUploadChangeRetrieverBase.class.isAssignableFrom(stepClass)) {
			builder = ExternalUploadChangeRetrieverBase
					.configurePeriodicTrigger(stepClass.asSubclass(ExternalUploadChangeRetrieverBase.class));
		}
		CommitDescriptor commit = null;
		for (String argument : arguments.subList(2, arguments.size())) {
			int equalsSign = argument.indexOf('=');
			if (equalsSign > 0) {
				builder.setTriggerParameter(argument.substring(0, equalsSign),
						ITriggerParameter.of(argument.substring(equalsSign + 1)));
			} else {
				commit = parseCommit(argument);
			}
		}
		return runTrigger(builder, new JobDescriptor(new InternalProjectId(arguments.get(1)), commit));
	}

	/**
	 * Stores the report file for the commit as the upload service does: under the path {@code PARTITION/FILE_NAME}
	 * (the file name alone without a partition), records the partition's origin (without a partition the report
	 * counts as imported from the repository, where deleted reports are removed; an upload to a partition replaces
	 * the partition's reports) and the commit of the upload.
	 */
	private int uploadReport(List<String> arguments) throws Exception {
		InternalProjectId projectId = new InternalProjectId(arguments.getFirst());
		CommitDescriptor commit = parseCommit(arguments.get(1));
		Path file = Path.of(arguments.get(3));
		String partition = arguments.size() == 5 ? arguments.get(4) : null;
		String reportPath = (partition == null ? "" : partition + "/") + file.getFileName();
		indexLayer.openNonHistorizedProjectIndex(GeneralReportContentIndex.class, projectId).storeReport(reportPath,
				new ReportContent(EReportFormat.valueOf(arguments.get(2)), null, partition, Files.readAllBytes(file)));
		indexLayer.openNonHistorizedProjectIndex(ReportPartitionOriginIndex.class, projectId)
				.setPartitionOriginIfAbsent(partition == null
						? new ReportPartitionOrigin(AnalysisReportIntegrator.DEFAULT_PARTITION,
								EReportDeletionBehavior.REMOVE_ALL_DELETED_REPORTS)
						: new ReportPartitionOrigin(partition,
								EReportDeletionBehavior.IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES));
		indexLayer.openNonHistorizedProjectIndex(ExternalUploadCommitIndex.class, projectId).addUploadCommit(commit);
		out.println("Stored report " + reportPath + " for " + commit);
		return 0;
	}

	/** Deletes the stored report with the given path. */
	private int deleteReport(String project, String reportPath) throws Exception {
		if (!indexLayer.openNonHistorizedProjectIndex(GeneralReportContentIndex.class, new InternalProjectId(project))
				.removeReport(reportPath)) {
			out.println("No report " + reportPath);
			return 1;
		}
		out.println("Deleted report " + reportPath);
		return 0;
	}

	/** Lists the parsed reports, the status of the commits they were uploaded for and the commit tree. */
	private int listReports(String project) throws Exception {
		InternalProjectId projectId = new InternalProjectId(project);
		for (Pair<String, ParsedReport> report : indexLayer
				.openNonHistorizedProjectIndex(ParsedReportIndex.class, projectId).getAllReports()) {
			out.println("Report " + report.getFirst() + " (partition " + report.getSecond().getPartition() + "): "
					+ report.getSecond().infos());
		}
		ExternalAnalysisStatusIndex statusIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisStatusIndex.class, projectId);
		List<ParentedCommitDescriptor> uploadCommits = indexLayer
				.openNonHistorizedProjectIndex(ExternalUploadCommitIndex.class, projectId).getUploadCommits();
		for (ParentedCommitDescriptor uploadCommit : uploadCommits) {
			statusIndex.runWithLock(lockedIndex -> out.println("Status " + Optional
					.ofNullable(lockedIndex.getStatus(uploadCommit.getCommit())).map(Object::toString)
					.orElse(uploadCommit.getCommit() + " not processed")));
		}
		CommitTreeIndex commitTreeIndex = indexLayer.openNonHistorizedProjectIndex(CommitTreeIndex.class, projectId);
		for (CommitTreeNode node : commitTreeIndex.loadTree().getAllRawNodes()) {
			out.println("Commit tree node " + node);
		}
		out.println("Scheduled commits " + commitTreeIndex.getScheduledCommits());
		return 0;
	}

	/**
	 * Stores each file below the folder whose language is known as a token element of the project, under its path
	 * relative to the folder. A file that cannot be read as text is named as skipped and the others go on.
	 */
	private int uploadCode(String project, String folder) throws Exception {
		BasicTokenElementIndex index = indexLayer.openNonHistorizedProjectIndex(BasicTokenElementIndex.class,
				new InternalProjectId(project));
		Path root = Path.of(folder);
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted().toList();
		}
		for (Path file : files) {
			String uniformPath = root.relativize(file).toString().replace(File.separatorChar, '/');
			ELanguage language = ELanguage.fromPath(uniformPath);
			if (language != ELanguage.LINE) {
				try {
					index.storeTokenElement(new BasicTokenElementInfo(uniformPath, language, Files.readString(file)));
					out.println("Stored " + uniformPath + " (" + language + ")");
				} catch (IOException e) {
					out.println(uniformPath + ": skipped: " + e.getMessage());
				}
			}
		}
		return 0;
	}

	/** Lists the type dependencies stored for the project, by file. */
	private int listDependencies(String project) throws Exception {
		for (Map.Entry<String, List<TypeDependencies>> file : indexLayer
				.openNonHistorizedProjectIndex(TypeDependencyIndex.class, new InternalProjectId(project)).getAll()
				.entrySet()) {
			out.println(file.getKey() + ":");
			file.getValue().forEach(dependencies -> out.println("  " + dependencies));
		}
		return 0;
	}

	/** Parses a commit given as {@code BRANCH:TIMESTAMP}. */
	private static CommitDescriptor parseCommit(String commit) {
		int colon = commit.lastIndexOf(':');
		return new CommitDescriptor(commit.substring(0, colon), Long.parseLong(commit.substring(colon + 1)));
	}

	/**
	 * Creates the trigger that the builder configures, initializes it for the job with the index layer and a fresh
	 * context, runs it and then its post-trigger actions.
	 */
	private int runTrigger(TriggerBuilder<? extends MultiThreadedTriggerBase> builder, JobDescriptor jobDescriptor)
			throws Exception {
		MultiThreadedTriggerBase trigger = builder.build();
		Class<?> triggerClass = trigger.getClass();
		if (!(trigger instanceof PrivilegedTriggerBase privilegedTrigger)) {
			out.println("Only privileged triggers can be run from the start: " + triggerClass.getName());
			return 1;
		}
		Path temporaryDirectory = Files.createDirectories(storageFolder.resolve("tmp"));
		AnalysisStepContext context = new AnalysisStepContext(
				new TempFileFactory(new CanonicalFile(new File(temporaryDirectory.toString()))));
		ILockProvider lockProvider = name -> locks.computeIfAbsent(name, key -> new ReentrantLock());
		privilegedTrigger.init(jobDescriptor, indexLayer, lockProvider, new InstanceConfiguration(),
				context);
		try {
			trigger.execute();
		} catch (ExecutionCanceledException | RescheduleRequestedException e) {
			out.println("Trigger " + triggerClass.getSimpleName() + " stopped: " + e.getMessage());
			return 1;
		}
		for (IPostTriggerAction action : context.getPostTriggerActions()) {
			action.perform(indexLayer);
		}
		out.println("Trigger " + triggerClass.getSimpleName() + " done.");
		return 0;
	}
}
