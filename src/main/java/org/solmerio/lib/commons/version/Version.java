package org.solmerio.lib.commons.version;

import java.util.Comparator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A version made of a major and a minor number, ordered by major number first. In JSON it is the object
 * <code>{"major": 6, "minor": 0}</code>; its string form is "6.0".
 */
public final class Version implements Comparable<Version> {

	/** Orders by major, then minor number. */
	private static final Comparator<Version> ORDER = Comparator.comparingInt((Version version) -> version.major)
			.thenComparingInt(version -> version.minor);

	/** The major number. */
	@JsonProperty("major")
	private final int major;

	/** The minor number. */
	@JsonProperty("minor")
	private final int minor;

	/** Constructor. */
	@JsonCreator
	public Version(@JsonProperty("major") int major, @JsonProperty("minor") int minor) {
		this.major = major;
		this.minor = minor;
	}

	/** Returns whether this version lies within the given bounds, both included. */
	public boolean isSatisfied(Version maximum, Version minimum) {
		return compareTo(minimum) >= 0 && compareTo(maximum) <= 0;
	}

	/** Returns whether this version is the given one or a later one. */
	public boolean isGreaterOrEqual(Version other) {
		return compareTo(other) >= 0;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Version other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof Version version && major == version.major && minor == version.minor;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * major + minor;
	}

	/** Returns "major.minor". */
	@Override
	public String toString() {
		return major + "." + minor;
	}
}
