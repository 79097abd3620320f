package com.melnevo.index.backup;

/**
 * A backup found at a location.
 *
 * @param uri
 *            the URI of the backup, as a target is created from
 * @param lastModified
 *            the time the backup was last written, in milliseconds since the epoch
 */
public record BackupInfo(String uri, long lastModified) {
}
