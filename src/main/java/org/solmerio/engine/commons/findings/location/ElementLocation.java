package org.solmerio.engine.commons.findings.location;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/** The location of a finding that concerns a whole element (file). Subclasses narrow it down within the element. */
public class ElementLocation implements Serializable {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	private final String uniformPath;

	/** Constructor. */
	public ElementLocation(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Locations of the same class are equal if they denote the same place. */
	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& uniformPath.equals(((ElementLocation) other).uniformPath);
	}

	/** Hashes the uniform path. */
	@Override
	public int hashCode() {
		return Objects.hashCode(uniformPath);
	}

	/** Returns the uniform path. */
	@Override
	public String toString() {
		return uniformPath;
	}
}
