package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The test coverage of the lines of a file. */
public class LineCoverageInfo implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The lines (1-based) that tests run. */
	private final List<Integer> fullyCoveredLines;

	/** The lines that tests run only in part (some branches). */
	private final List<Integer> partiallyCoveredLines;

	/** The coverable lines that no test runs. */
	private final List<Integer> uncoveredLines;

	/** The timestamp of the commit whose upload reported this coverage; 0 if unknown. */
	private long uploadCommitTimestamp;

	/** Constructor. */
	@JsonCreator
	public LineCoverageInfo(@JsonProperty("fullyCoveredLines") List<Integer> fullyCoveredLines,
			@JsonProperty("partiallyCoveredLines") List<Integer> partiallyCoveredLines,
			@JsonProperty("uncoveredLines") List<Integer> uncoveredLines) {
		this.fullyCoveredLines = new ArrayList<>(fullyCoveredLines);
		this.partiallyCoveredLines = new ArrayList<>(partiallyCoveredLines);
		this.uncoveredLines = new ArrayList<>(uncoveredLines);
	}

	/** Returns the lines that tests run. */
	public List<Integer> getFullyCoveredLines() {
		return fullyCoveredLines;
	}

	/** Returns the lines that tests run only in part. */
	public List<Integer> getPartiallyCoveredLines() {
		return partiallyCoveredLines;
	}

	/** Returns the coverable lines that no test runs. */
	public List<Integer> getUncoveredLines() {
		return uncoveredLines;
	}

	/** Sets the timestamp of the commit whose upload reported this coverage. */
	public void setUploadCommitTimestamp(long uploadCommitTimestamp) {
		this.uploadCommitTimestamp = uploadCommitTimestamp;
	}

	/** Returns the three line lists. */
	@Override
	public String toString() {
		return "covered " + fullyCoveredLines + ", partially " + partiallyCoveredLines + ", uncovered "
				+ uncoveredLines;
	}
}
