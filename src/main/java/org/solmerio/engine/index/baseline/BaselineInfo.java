package org.solmerio.engine.index.baseline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A named point in a project's history against which findings are compared. */
public class BaselineInfo {

	/** The name. */
	private final String name;

	/** The timestamp in milliseconds since epoch. */
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public BaselineInfo(@JsonProperty("name") String name, @JsonProperty("timestamp") long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the timestamp in milliseconds since epoch. */
	public long getTimestamp() {
		return timestamp;
	}
}
