package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The path of an element in a project: a type and a list of '/'-separated segments. In the string form, code paths
 * are the bare segments (e.g. "src/Main.java"); paths of every other type start with the type's prefix segment (e.g.
 * "-architectures-/system.architecture"). Instances are immutable.
 */
public final class UniformPath implements Serializable {

	/** Serialization version; uniform paths are stored in index values. */
	private static final long serialVersionUID = 1L;

	/** Separator of the segments in the string form. */
	private static final String SEPARATOR = "/";

	/** The kinds of elements a uniform path can point to. The ordinals are stored, so constants are only appended. */
	public enum EType {

		/** Source code; has no prefix in the string form. */
		CODE(null),

		/** Architecture files. */
		ARCHITECTURE("-architectures-"),

		/** Tests, such as test cases and their executions. */
		TEST("-test-");

		/** The first segment of the string form of paths of this type, or <code>null</code> for none. */
		private final String prefix;

		/** Constructor. */
		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the type with the given ordinal. */
		public static EType valueOf(int ordinal) {
			EType[] values = values();
			CCSMAssert.isTrue(ordinal >= 0 && ordinal < values.length, "No uniform path type with ordinal " + ordinal);
			return values[ordinal];
		}

		/** Returns the type whose prefix is the given segment, or {@link #CODE} if none is. */
		private static EType fromFirstSegment(String segment) {
			return Arrays.stream(values()).filter(type -> segment.equals(type.prefix)).findFirst().orElse(CODE);
		}
	}

	/** The type. */
	private final EType type;

	/** The segments, without the type's prefix. */
	private final List<String> segments;

	/** Constructor. */
	private UniformPath(EType type, List<String> segments) {
		for (String segment : segments) {
			CCSMAssert.isTrue(!segment.isEmpty() && !segment.contains(SEPARATOR),
					"Invalid uniform path segment '" + segment + "'");
		}
		this.type = Objects.requireNonNull(type);
		this.segments = List.copyOf(segments);
	}

	/** Creates the path of the given type from its segments, which are non-empty and contain no '/'. */
	public static UniformPath ofSegments(EType type, List<String> segments) {
		return new UniformPath(type, segments);
	}

	/**
	 * Creates the path of the given type from the '/'-separated segments (without the type's prefix), as returned by
	 * {@link #getPathSegmentsString()}. The empty string gives the type's root.
	 */
	public static UniformPath parse(EType type, String pathSegments) {
		if (pathSegments.isEmpty()) {
			return new UniformPath(type, List.of());
		}
		return new UniformPath(type, Arrays.asList(pathSegments.split(SEPARATOR, -1)));
	}

	/** Parses the string form, as returned by {@link #toString()}. */
	public static UniformPath parse(String uniformPath) {
		List<String> segments = new ArrayList<>();
		if (!uniformPath.isEmpty()) {
			segments.addAll(Arrays.asList(uniformPath.split(SEPARATOR, -1)));
		}
		EType type = EType.CODE;
		if (!segments.isEmpty()) {
			type = EType.fromFirstSegment(segments.getFirst());
		}
		if (type != EType.CODE) {
			segments.removeFirst();
		}
		return new UniformPath(type, segments);
	}

	/** Returns the type. */
	public EType getType() {
		return type;
	}

	/** Returns the segments without the type's prefix (unmodifiable). */
	public List<String> getPathSegments() {
		return segments;
	}

	/** Returns the segments without the type's prefix, joined by '/'. */
	public String getPathSegmentsString() {
		return String.join(SEPARATOR, segments);
	}

	/** Returns whether the other path has the same type and its segments begin this path's segments. */
	public boolean startsWith(UniformPath other) {
		return type == other.type && other.segments.size() <= segments.size()
				&& segments.subList(0, other.segments.size()).equals(other.segments);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof UniformPath path && type == path.type && segments.equals(path.segments);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * type.ordinal() + segments.hashCode();
	}

	/** Returns the string form: the type's prefix segment, if any, followed by the segments, joined by '/'. */
	@Override
	public String toString() {
		if (type.prefix == null) {
			return getPathSegmentsString();
		}
		if (segments.isEmpty()) {
			return type.prefix;
		}
		return type.prefix + SEPARATOR + getPathSegmentsString();
	}
}
