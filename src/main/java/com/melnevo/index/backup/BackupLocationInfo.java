package com.melnevo.index.backup;

/**
 * The location that holds backups, such as a folder.
 *
 * @param uri
 *            the URI of the location
 */
public record BackupLocationInfo(String uri) {
}
