package org.solmerio.engine.index.shared;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A finding as the server keeps it across commits: its id, the check that found it, its message and place. */
public class TrackedFinding {

	/** The id, which stays the same across commits. */
	private final String id;

	/** The name of the check. */
	private final String checkName;

	/** The message. */
	private final String message;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The first line (1-based), or 0 for a finding concerning the whole file. */
	private final int startLine;

	/** The last line (1-based), or 0 for a finding concerning the whole file. */
	private final int endLine;

	/** Constructor. */
	@JsonCreator
	public TrackedFinding(@JsonProperty("id") String id, @JsonProperty("checkName") String checkName,
			@JsonProperty("message") String message, @JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine) {
		this.id = id;
		this.checkName = checkName;
		this.message = message;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the name of the check. */
	public String getCheckName() {
		return checkName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the first line, or 0 for a finding concerning the whole file. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line, or 0 for a finding concerning the whole file. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the location: the lines (offsets unknown, -1), or the whole file. */
	@JsonIgnore
	public ElementLocation getLocation() {
		if (startLine > 0) {
			return new TextRegionLocation(uniformPath, -1, -1, startLine, endLine);
		}
		return new ElementLocation(uniformPath);
	}

	/** Returns <code>location: [check name] message (id)</code>. */
	@Override
	public String toString() {
		return getLocation() + ": [" + checkName + "] " + message + " (" + id + ")";
	}
}
