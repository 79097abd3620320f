package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses the line coverage of an LCOV tracefile: {@code SF:} starts a file's record, {@code DA:line,hits} gives a
 * line's execution count and {@code BRDA:line,block,branch,taken} a branch ({@code taken} a count or {@code -});
 * other records are ignored. A line run is partially covered if one of its branches was not taken; records of the
 * same file are added up.
 */
public class LcovReportParser extends ReportParserBase {

	/** Creates the parser. */
	public LcovReportParser(TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheckForPathMapping) {
		super(tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
	}

	/** {@inheritDoc} */
	@Override
	protected void parse(String content) throws ReportParserException {
		Map<String, TreeMap<Integer, Long>> hitsByPath = new LinkedHashMap<>();
		Map<String, Set<Integer>> linesWithMissedBranchesByPath = new LinkedHashMap<>();
		String path = null;
		for (String line : content.split("\\R")) {
			line = line.strip();
			try {
				if (line.startsWith("SF:")) {
					path = mapPath(line.substring(3));
					hitsByPath.computeIfAbsent(path, key -> new TreeMap<>());
					linesWithMissedBranchesByPath.computeIfAbsent(path, key -> new HashSet<>());
				} else if (line.startsWith("DA:") || line.startsWith("BRDA:")) {
					if (path == null) {
						throw new ReportParserException("LCOV record outside of a file record: " + line);
					}
					String[] fields = line.substring(line.indexOf(':') + 1).split(",");
					int lineNumber = Integer.parseInt(fields[0]);
					if (line.startsWith("DA:")) {
						hitsByPath.get(path).merge(lineNumber, Long.parseLong(fields[1]), Long::sum);
					} else if ("-".equals(fields[3]) || Long.parseLong(fields[3]) == 0) {
						linesWithMissedBranchesByPath.get(path).add(lineNumber);
					}
				} else if ("end_of_record".equals(line)) {
					path = null;
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new ReportParserException("Malformed LCOV record: " + line, e);
			}
		}
		hitsByPath.forEach((uniformPath, hits) -> {
			List<Integer> fullyCovered = new ArrayList<>();
			List<Integer> partiallyCovered = new ArrayList<>();
			List<Integer> uncovered = new ArrayList<>();
			hits.forEach((lineNumber, count) -> {
				if (count == 0) {
					uncovered.add(lineNumber);
				} else if (linesWithMissedBranchesByPath.get(uniformPath).contains(lineNumber)) {
					partiallyCovered.add(lineNumber);
				} else {
					fullyCovered.add(lineNumber);
				}
			});
			infos.addInfo(new ExternalAnalysisImportInfoLineCoverage(uniformPath,
					new LineCoverageInfo(fullyCovered, partiallyCovered, uncovered)));
		});
	}
}
