package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The findings returned by a findings query, with the counts of all findings and of the flagged ones left out. */
public class FindingsWithCount {

	/** The findings returned. */
	private final List<TrackedFinding> findings;

	/** The number of all findings that the query matches, flagged ones aside. */
	private final int overallFindingsCount;

	/** The number of tolerated findings left out. */
	private final int toleratedFindingsCount;

	/** The number of false-positive findings left out. */
	private final int falsePositivesCount;

	/** Constructor. */
	@JsonCreator
	public FindingsWithCount(@JsonProperty("findings") List<TrackedFinding> findings,
			@JsonProperty("overallFindingsCount") int overallFindingsCount,
			@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
			@JsonProperty("falsePositivesCount") int falsePositivesCount) {
		this.findings = new ArrayList<>(findings);
		this.overallFindingsCount = overallFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	/** Returns the findings returned. */
	public List<TrackedFinding> getFindings() {
		return findings;
	}

	/** Returns the number of all findings that the query matches, flagged ones aside. */
	public int getOverallFindingsCount() {
		return overallFindingsCount;
	}

	/** Returns the number of tolerated findings left out. */
	public int getToleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	/** Returns the number of false-positive findings left out. */
	public int getFalsePositivesCount() {
		return falsePositivesCount;
	}
}
