package com.melnevo.index.backup.instance;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.write.BackupExportStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.waiting.IConditionResult;
import org.solmerio.lib.commons.waiting.WaitUtil;
import org.jetbrains.annotations.VisibleForTesting;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Streaming;

/** {@link IBackupTarget} which reads the backup from another running Melnevo instance and reuses it locally. */
public class InstanceBackupTarget extends ReadCachedBackupTargetBase {

	/** Log to use for logging. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix of backup URIs that point to a remote instance. */
	public static final String PREFIX = "ts+";

	/** Default timeout to wait for a backup to be created at the remote instance. */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofHours(5);

	/** Default poll interval to check the status of the backup at the remote instance. */
	private static final Duration DEFAULT_POLL_INTERVAL = Duration.ofSeconds(10);

	/** The id of the backup at the remote instance. */
	private final String backupId;

	/** The service to access the backup via HTTP. */
	private final IBackupExportService exportService;

	/** Timeout when waiting for a backup to be created at the remote instance. */
	private final Duration timeout;

	/** Poll interval when checking the status of the backup at the remote instance. */
	private final Duration pollInterval;

	/** Constructor. */
	public InstanceBackupTarget(URI uri, InstanceCredentials instanceCredentials,
								Logger interactionLogger) throws StorageException {
		String backupUri = uri.toString();
		if (!backupUri.startsWith(PREFIX)) {
			throw new StorageException("InstanceBackupTarget uri needs to start with %s.".formatted(PREFIX));
		}
		backupUri = backupUri.substring(PREFIX.length());
		backupId = backupUri.substring(backupUri.lastIndexOf('/') + 1);
		// The status and download endpoints of IBackupExportService are relative paths resolved
		// against this remote backup URI.
		exportService = Retrofit.builder(backupUri)
				.withBasicNTLMAuthentication(instanceCredentials.getUsername(), instanceCredentials.getApiToken())
				.withInteractionLogger(interactionLogger).create(IBackupExportService.class);
		timeout = DEFAULT_TIMEOUT;
		pollInterval = DEFAULT_POLL_INTERVAL;
	}

	/** Constructor for tests only. */
	@VisibleForTesting
	InstanceBackupTarget(String backupId, IBackupExportService exportService,
						 Duration timeout, Duration pollInterval) {
		this.backupId = backupId;
		this.exportService = exportService;
		this.timeout = timeout;
		this.pollInterval = pollInterval;
	}

	@Override
	public String validate() {
		try {
			// Only 401 and 403 count as failures here; any other code, such as 404 or 500, passes
			// validation. Returning null means the target is valid. Status is checked before
			// download, so only the first problem is reported.
			if (isNotAuthenticated(exportService.getStatusHead().execute().code())) {
				return "The user is not authenticated to access the status of the backup %s.".formatted(backupId);
			}
			if (isNotAuthenticated(exportService.getDownloadHead().execute().code())) {
				return "The user is not authenticated to download the backup %s.".formatted(backupId);
			}
			return null;
		} catch (IOException e) {
			return "The remote melnevo instance is not reachable.";
		}
	}

	private static boolean isNotAuthenticated(int code) {
		return code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a remote instance.");
	}

	@Override
	public void deleteBackupFile() {
		// This is not relevant for this backup target type as we do not write to any source we read from.
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// The download only starts after the remote side reports SUCCESS, so a half-written zip is
		// never copied.
		waitForBackupToFinishAtRemote();
		try (InputStream input = readBackupFromRemote();
			 FileOutputStream output = new FileOutputStream(temporaryFile)) {
			FileSystemUtils.copy(input, output);
		}
	}

	/** Queries the remote status endpoint periodically until the remote backup has finished or times out. */
	private void waitForBackupToFinishAtRemote() throws IOException {
		var result = WaitUtil.condition(() -> {
					try {
						return switch (exportService.getStatus().getStatus()) {
							case SUCCESS -> IConditionResult.fulfilled("backup completed successfully");
							case FAILURE ->
									IConditionResult.terminated("Backup could not be created at the remote instance.");
							case IN_PROGRESS -> IConditionResult.pending("Backup still in progress", "backup to complete");
						};
					} catch (ServiceCallException e) {
						// A failed status call counts as pending rather than terminal, so
						// transient errors are retried until the timeout. Only a reported FAILURE
						// stops the wait early.
						LOGGER.warn("Failed to check remote backup status, will retry: {}", e.getMessage());
						return IConditionResult.pending("Status check failed: " + e.getMessage(), "backup to complete");
					}
				}).asWaitingFor("remote backup to complete").timeout(timeout)
				.pollInterval(pollInterval).continueSilentlyOnTimeoutOrInterrupt().execute();

		// With continueSilentlyOnTimeoutOrInterrupt, a timeout or interrupt ends in a non-success
		// result instead of an exception. This turns both of them, and FAILURE, into an
		// IOException.
		if (!result.isSuccess()) {
			throw new IOException("Waiting for remote backup failed: " + result);
		}
	}

	/** Downloads the backup from the remote instance and returns an input stream to read the zip file. */
	private InputStream readBackupFromRemote() throws IOException {
		// The download is declared @Streaming, so the body is not buffered in memory. The returned
		// stream stays open until the caller's try-with-resources closes it.
		Response<ResponseBody> response = exportService.download().execute();
		// A successful response with a null body falls through to the error path and is reported
		// with its code and message.
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				return body.byteStream();
			}
		}

		// Handle service errors
		try (ResponseBody error = response.errorBody()) {
			String errorMessage =
					"The backup could not be downloaded from the remote instance.\n" + "Error " + response.code() + ": " + response.message();
			if (error != null) {
				errorMessage += "\n" + error.string();
			}
			throw new IOException(errorMessage);
		}
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// A remote instance holds exactly one backup, so there are never siblings to list or
		// delete.
		return Collections.emptyList();
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// This is not relevant for this backup target type because there is only one backup at the remote instance.
	}

	/** Service interface to check the backup status and download the backup via HTTP. */
	interface IBackupExportService extends IRetrofitApi {

		@GET("status")
		BackupExportStatus getStatus() throws ServiceCallException;

		@HEAD("status")
		Call<Void> getStatusHead();

		@GET("download")
		@Streaming
		Call<ResponseBody> download();

		@HEAD("download")
		Call<Void> getDownloadHead();
	}
}
