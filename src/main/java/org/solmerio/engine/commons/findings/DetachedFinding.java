package org.solmerio.engine.commons.findings;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A finding not (yet) attached to a findings store: its message, location, properties and the locations of
 * sibling findings (findings created together for the same problem).
 */
public class DetachedFinding implements Serializable {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The message. */
	private final String message;

	/** The location. */
	private ElementLocation location;

	/** The named properties, in insertion order. */
	private final Map<String, String> properties;

	/** The locations of the sibling findings. */
	private final List<ElementLocation> siblingLocations;

	/** Constructor. */
	public DetachedFinding(String message, ElementLocation location, Map<String, String> properties,
			List<ElementLocation> siblingLocations) {
		this.message = message;
		this.location = location;
		this.properties = properties;
		this.siblingLocations = siblingLocations;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Moves the finding to another location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the named properties. */
	public Map<String, String> getProperties() {
		return properties;
	}

	/** Returns the locations of the sibling findings. */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}
}
