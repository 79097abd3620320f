package com.melnevo.index.resource;

import com.melnevo.index.report.EReportFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of the indexes that hold the content of uploaded analysis reports by report path. */
public abstract class ReportContentIndexBase extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	protected ReportContentIndexBase(IStore store) {
		super(store);
	}

	/** Stores the report with the given path, replacing an earlier one. */
	public void storeReport(String reportPath, ReportContent content) throws StorageException {
		store.putWithString(reportPath, StorageUtils.serialize(content));
	}

	/** Removes the report with the given path and returns whether there was one. */
	public boolean removeReport(String reportPath) throws StorageException {
		boolean present = store.getWithString(reportPath) != null;
		store.removeWithString(reportPath);
		return present;
	}

	/** Returns the contents of the reports with the given paths, in their order (null for an unknown path). */
	public List<ReportContent> getReportContents(List<String> reportPaths) throws StorageException {
		List<ReportContent> contents = new ArrayList<>();
		for (byte[] value : store.get(reportPaths.stream().map(StringUtils::stringToBytes).toList())) {
			contents.add(value == null ? null : StorageUtils.deserialize(value));
		}
		return contents;
	}

	/** The content of an uploaded report with its format, partition and the connector that imported it. */
	public static class ReportContent implements Serializable {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** The format. */
		public final EReportFormat format;

		/** The id of the connector that imported the report, or null for an upload. */
		public final @Nullable String connectorId;

		/** The partition, or null if the report was uploaded to none. */
		private final @Nullable String partition;

		/** The content. */
		private final byte[] content;

		/** Creates the report content. */
		public ReportContent(EReportFormat format, @Nullable String connectorId, @Nullable String partition,
				byte[] content) {
			this.format = format;
			this.connectorId = connectorId;
			this.partition = partition;
			this.content = content;
		}

		/** Returns the partition, or the given one if the report was uploaded to none. */
		public String getPartitionOrElse(String defaultPartition) {
			return partition == null ? defaultPartition : partition;
		}

		/** Returns the content as text (UTF-8). */
		public String getContentAsString() {
			return StringUtils.bytesToString(content);
		}
	}
}
