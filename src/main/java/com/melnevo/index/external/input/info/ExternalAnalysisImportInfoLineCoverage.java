package com.melnevo.index.external.input.info;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** The line coverage that a coverage report gives for one file. */
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates the info. */
	public ExternalAnalysisImportInfoLineCoverage(String uniformPath, LineCoverageInfo lineCoverage) {
		super(uniformPath, lineCoverage);
	}
}
