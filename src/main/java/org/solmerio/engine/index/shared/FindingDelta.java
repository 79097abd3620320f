package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The findings that a change adds and those that it removes. */
public class FindingDelta {

	/** The findings added. */
	private final List<TrackedFinding> addedFindings;

	/** The findings removed. */
	private final List<TrackedFinding> removedFindings;

	/** Constructor. */
	@JsonCreator
	public FindingDelta(@JsonProperty("addedFindings") List<TrackedFinding> addedFindings,
			@JsonProperty("removedFindings") List<TrackedFinding> removedFindings) {
		this.addedFindings = new ArrayList<>(addedFindings);
		this.removedFindings = new ArrayList<>(removedFindings);
	}

	/** Returns the findings added. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the findings removed. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}
}
