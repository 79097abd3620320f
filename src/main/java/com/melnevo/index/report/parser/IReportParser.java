package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.reportparser.parser.ReportParserException;

/** Parses an external analysis report of one format. */
public interface IReportParser {

	/** Parses the report with the given content and path. */
	void parse(ReportContent reportContent, String reportPath) throws ReportParserException;

	/** Returns what the parsed report says, file by file. */
	ExternalAnalysisImportInfos getInfos();
}
