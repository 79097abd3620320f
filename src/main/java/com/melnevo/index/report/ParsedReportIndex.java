package com.melnevo.index.report;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** The parsed external analysis reports of a project by report path. */
@Index(name = "parsed-reports")
public class ParsedReportIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ParsedReportIndex(IStore store) {
		super(store);
	}

	/** Stores the given reports by path, replacing earlier ones. */
	public void setReports(PairList<String, ParsedReport> reports) throws StorageException {
		PairList<String, byte[]> serialized = new PairList<>();
		for (Pair<String, ParsedReport> report : reports) {
			serialized.add(report.getFirst(), StorageUtils.serialize(report.getSecond()));
		}
		store.putWithStrings(serialized);
	}

	/** Removes the reports with the given paths. */
	public void removeReports(List<String> reportPaths) throws StorageException {
		store.removeWithStrings(reportPaths);
	}

	/** Returns all reports by path. */
	public PairList<String, ParsedReport> getAllReports() throws StorageException {
		PairList<String, ParsedReport> reports = new PairList<>();
		for (byte[] key : StorageUtils.listKeys(store)) {
			reports.add(StringUtils.bytesToString(key), StorageUtils.deserialize(store.get(key)));
		}
		return reports;
	}

	/** Returns the paths of the reports of the given partition, or nothing if it has none. */
	public Optional<Set<String>> getAllReportsForPartition(String partition) throws StorageException {
		Set<String> paths = new HashSet<>();
		for (Pair<String, ParsedReport> report : getAllReports()) {
			if (partition.equals(report.getSecond().getPartition())) {
				paths.add(report.getFirst());
			}
		}
		return paths.isEmpty() ? Optional.empty() : Optional.of(paths);
	}

	/**
	 * A parsed report.
	 *
	 * @param infos
	 *            what the report says, file by file
	 * @param connectorId
	 *            the id of the connector that imported the report, or null for an upload
	 */
	public record ParsedReport(ExternalAnalysisImportInfos infos, @Nullable String connectorId)
			implements Serializable {

		/** Returns the partition of the report (that of its infos), or null if it has no info. */
		public @Nullable String getPartition() {
			return infos.getInfos().stream().map(ExternalAnalysisImportInfo::getPartition).findFirst().orElse(null);
		}
	}
}
