package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the report parsers: maps the paths that a report names onto the uniform paths of the project's token
 * elements. A path maps onto the longest uniform path that it ends with; if the project has token elements and none
 * of the report's paths maps onto one, the report is refused unless the plausibility check is disabled. Without token
 * elements, paths are kept as given (with forward slashes, without a leading {@code ./} or {@code /}).
 */
public abstract class ReportParserBase implements IReportParser {

	/** The project's token elements. */
	private final TokenElementIndexCache tokenElementIndexCache;

	/** Whether a report none of whose paths maps onto a token element is accepted. */
	private final boolean disablePlausibilityCheckForPathMapping;

	/** What the report says. */
	protected final ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

	/** The uniform paths of the project's token elements. */
	private Set<String> uniformPaths;

	/** Whether a path of the report mapped onto a token element. */
	private boolean anyPathMapped;

	/** Creates the parser. */
	protected ReportParserBase(TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheckForPathMapping) {
		this.tokenElementIndexCache = tokenElementIndexCache;
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
	}

	/** {@inheritDoc} */
	@Override
	public void parse(ReportContent reportContent, String reportPath) throws ReportParserException {
		try {
			uniformPaths = tokenElementIndexCache.getUniformPaths();
		} catch (StorageException e) {
			throw new ReportParserException("Could not read the project's files", e);
		}
		parse(reportContent.getContentAsString());
		if (!disablePlausibilityCheckForPathMapping && !uniformPaths.isEmpty() && !infos.getInfos().isEmpty()
				&& !anyPathMapped) {
			throw new ReportParserException(
					"None of the paths in report " + reportPath + " matches a file of the project");
		}
	}

	/** Parses the report's text into {@link #infos}, mapping paths with {@link #mapPath(String)}. */
	protected abstract void parse(String content) throws ReportParserException;

	/** Maps a path of the report onto a uniform path of the project. */
	protected String mapPath(String reportedPath) {
		String path = reportedPath.replace('\\', '/').replaceFirst("^file://", "").replaceFirst("^(\\./|/)+", "");
		String bestMatch = null;
		for (String uniformPath : uniformPaths) {
			if ((path.equals(uniformPath) || path.endsWith("/" + uniformPath))
					&& (bestMatch == null || uniformPath.length() > bestMatch.length())) {
				bestMatch = uniformPath;
			}
		}
		if (bestMatch == null) {
			return path;
		}
		anyPathMapped = true;
		return bestMatch;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisImportInfos getInfos() {
		return infos;
	}
}
