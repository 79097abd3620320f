package com.melnevo.index.backup.write;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * What a {@link BackupWriter} works with.
 *
 * @param options
 *            what the backup holds
 * @param indexLayer
 *            the index layer whose stores are written
 * @param lockProvider
 *            the lock provider of the running trigger
 * @param temporaryDirectory
 *            the folder for temporary files
 * @param instanceConfiguration
 *            the configuration of this instance
 */
public record BackupWritingParameters(BackupExportOptions options, IndexLayer indexLayer, ILockProvider lockProvider,
		CanonicalFile temporaryDirectory, InstanceConfiguration instanceConfiguration) {
}
