package com.melnevo.index.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Where the reports of each partition of a project come from, which decides how deleted reports are handled. */
@Index(name = "report-partition-origin")
public class ReportPartitionOriginIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ReportPartitionOriginIndex(IStore store) {
		super(store);
	}

	/** Records the origin of its partition unless one is known. */
	public void setPartitionOriginIfAbsent(ReportPartitionOrigin origin) throws StorageException {
		if (store.getWithString(origin.partitionName()) == null) {
			store.putWithString(origin.partitionName(), StorageUtils.serialize(origin));
		}
	}

	/** Returns the origins of all partitions by partition name. */
	public Map<String, ReportPartitionOrigin> loadAllPartitionOrigins() throws StorageException {
		Map<String, ReportPartitionOrigin> origins = new HashMap<>();
		for (byte[] key : StorageUtils.listKeys(store)) {
			origins.put(StringUtils.bytesToString(key), StorageUtils.deserialize(store.get(key)));
		}
		return origins;
	}

	/** How the reports of a partition that are deleted are handled. */
	public enum EReportDeletionBehavior {

		/** A report deleted from the partition is removed (reports kept in the repository). */
		REMOVE_ALL_DELETED_REPORTS,

		/**
		 * Deletions are ignored unless reports of the partition were added or changed; then all other reports of the
		 * partition are removed (each upload replaces the partition's reports).
		 */
		IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES
	}

	/**
	 * The origin of a partition.
	 *
	 * @param partitionName
	 *            the partition
	 * @param reportDeletionBehavior
	 *            how deleted reports of the partition are handled
	 */
	public record ReportPartitionOrigin(String partitionName, EReportDeletionBehavior reportDeletionBehavior)
			implements Serializable {
	}
}
