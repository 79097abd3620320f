package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A test that a change impacts, with the score by which it is ordered (highest first). */
public class PrioritizableTest {

	/** The uniform path of the test. */
	private final String uniformPath;

	/** The score. */
	private final double currentScore;

	/** Constructor. */
	@JsonCreator
	public PrioritizableTest(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("currentScore") double currentScore) {
		this.uniformPath = uniformPath;
		this.currentScore = currentScore;
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the score. */
	public double getCurrentScore() {
		return currentScore;
	}

	/** Returns <code>uniform path (score)</code>. */
	@Override
	public String toString() {
		return uniformPath + " (" + currentScore + ")";
	}
}
