package com.melnevo.index.external.input.info;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.DetachedFinding;

/** The findings that an external analysis reports for one file. */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<ArrayList<DetachedFinding>> {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates the info with (a copy of) the given findings. */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		super(uniformPath, new ArrayList<>(findings));
	}

	/** Adds a finding. */
	public void addFinding(DetachedFinding finding) {
		getData().add(finding);
	}

	/** Keeps only the findings that match the given predicate. */
	public void retainMatching(Predicate<DetachedFinding> predicate) {
		getData().removeIf(predicate.negate());
	}

	/** Returns e.g. {@code a/B.java: [a/B.java:3-3 message]}. */
	@Override
	public String toString() {
		return getUniformPath() + ": " + getData().stream().map(finding -> finding.getLocation() + " "
				+ finding.getMessage()).toList();
	}
}
