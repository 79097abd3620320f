package com.melnevo.index.external.input.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * The coverage of one test (its uniform path is the test's) over several files: the line ranges
 * ({@code {first, last}}, 1-based, inclusive) it runs in each file.
 */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<LinkedHashMap<String, List<int[]>>> {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates the info. */
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(String testPath, Map<String, List<int[]>> rangesByPath) {
		super(testPath, new LinkedHashMap<>(rangesByPath));
	}

	/** Adds the lines this test runs to the line coverage of their files in the given map, as fully covered. */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> lineCoverageByPath) {
		getData().forEach((path, ranges) -> {
			List<Integer> coveredLines = lineCoverageByPath
					.computeIfAbsent(path, key -> new LineCoverageInfo(new ArrayList<>(), new ArrayList<>(),
							new ArrayList<>()))
					.getFullyCoveredLines();
			for (int[] range : ranges) {
				for (int line = range[0]; line <= range[1]; line++) {
					if (!coveredLines.contains(line)) {
						coveredLines.add(line);
					}
				}
			}
		});
	}
}
