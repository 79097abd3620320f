package com.melnevo.index.report.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Parses the findings of a SARIF 2.1.0 log: each result of each run becomes a finding with its message, rule and
 * level at its first location. A region gives a text region (offsets -1 where the region has no
 * {@code charOffset}); without a region, a logical location's fully qualified name (e.g. a Simulink block) gives a
 * qualified-name location; else the finding is on the whole file.
 */
public class SarifReportParser extends ReportParserBase {

	/** Creates the parser. */
	public SarifReportParser(TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheckForPathMapping) {
		super(tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
	}

	/** {@inheritDoc} */
	@Override
	protected void parse(String content) throws ReportParserException {
		JsonNode log;
		try {
			log = new ObjectMapper().readTree(content);
		} catch (JsonProcessingException e) {
			throw new ReportParserException("Not a SARIF log: " + e.getOriginalMessage(), e);
		}
		if (log == null || !log.path("runs").isArray()) {
			throw new ReportParserException("Not a SARIF log: no runs");
		}
		Map<String, List<DetachedFinding>> findingsByPath = new LinkedHashMap<>();
		for (JsonNode run : log.path("runs")) {
			for (JsonNode result : run.path("results")) {
				JsonNode location = result.path("locations").path(0);
				String uri = location.path("physicalLocation").path("artifactLocation").path("uri").asText(null);
				if (uri == null) {
					throw new ReportParserException("A SARIF result has no artifact location");
				}
				ElementLocation findingLocation = createLocation(mapPath(uri), location);
				Map<String, String> properties = new LinkedHashMap<>();
				properties.put("rule", result.path("ruleId").asText(""));
				properties.put("level", result.path("level").asText("warning"));
				findingsByPath.computeIfAbsent(findingLocation.getUniformPath(), path -> new ArrayList<>())
						.add(new DetachedFinding(result.path("message").path("text").asText(""), findingLocation,
								properties, new ArrayList<>()));
			}
		}
		findingsByPath.forEach((path, findings) -> infos.addInfo(new ExternalAnalysisImportInfoFindings(path, findings)));
	}

	/** Creates the location of a finding in the file with the given uniform path from a SARIF location. */
	private static ElementLocation createLocation(String uniformPath, JsonNode location) {
		JsonNode region = location.path("physicalLocation").path("region");
		if (region.has("startLine")) {
			int startLine = region.path("startLine").asInt();
			int startOffset = region.path("charOffset").asInt(-1);
			int endOffset = startOffset < 0 ? -1 : startOffset + region.path("charLength").asInt(1) - 1;
			return new TextRegionLocation(uniformPath, startOffset, endOffset, startLine,
					region.path("endLine").asInt(startLine));
		}
		String qualifiedName = location.path("logicalLocations").path(0).path("fullyQualifiedName").asText(null);
		if (qualifiedName != null) {
			return new QualifiedNameLocation(uniformPath, qualifiedName);
		}
		return new ElementLocation(uniformPath);
	}
}
