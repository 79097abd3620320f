package com.melnevo.index.backup.write;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A rule for the external uploads of the projects whose id the project pattern finds, applied when a backup is
 * written.
 *
 * @param granularity
 *            how much of the data is kept
 * @param target
 *            the kind of external data
 * @param days
 *            the number of days of data to keep, for granularities that keep a part of it
 * @param partitionPattern
 *            the partitions whose data is kept, for granularities that keep a part of it
 * @param branchPattern
 *            the branches whose data is kept, for granularities that keep a part of it
 * @param projectPattern
 *            the regular expression that the ids of the projects that the rule applies to contain
 */
public record ExternalUploadExportOption(EExternalDataExportGranularity granularity, EExternalDataExportTarget target,
		int days, String partitionPattern, String branchPattern, String projectPattern) implements Serializable {

	/** Returns whether the rule leaves the given index of the given project out of a backup. */
	public boolean discards(String projectId, String indexName) {
		return granularity == EExternalDataExportGranularity.DISCARD_ALL && target.getIndexNames().contains(indexName)
				&& Pattern.compile(projectPattern).matcher(projectId).find();
	}
}
