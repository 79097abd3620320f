package com.melnevo.index.report;

import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.LcovReportParser;
import com.melnevo.index.report.parser.SarifReportParser;
import com.melnevo.index.resource.TokenElementIndexCache;

import java.util.function.BiFunction;

/** The formats of external analysis reports that can be parsed. */
public enum EReportFormat {

	/** Static Analysis Results Interchange Format (OASIS SARIF 2.1.0, JSON): findings. */
	SARIF(SarifReportParser::new),

	/** LCOV tracefile ({@code SF:}, {@code DA:}, {@code BRDA:} records): line coverage. */
	LCOV(LcovReportParser::new);

	/** Creates a parser from the project's token elements and whether the path mapping's plausibility is checked. */
	private final BiFunction<TokenElementIndexCache, Boolean, IReportParser> parserFactory;

	/** Constructor. */
	EReportFormat(BiFunction<TokenElementIndexCache, Boolean, IReportParser> parserFactory) {
		this.parserFactory = parserFactory;
	}

	/**
	 * Creates a parser of this format that maps report paths onto the project's token elements.
	 *
	 * @param disablePlausibilityCheckForPathMapping
	 *            whether a report none of whose paths maps onto a token element is accepted
	 */
	public IReportParser createParser(TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheckForPathMapping) {
		return parserFactory.apply(tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
	}
}
