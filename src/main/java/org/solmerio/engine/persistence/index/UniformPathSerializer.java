package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * {@link ISerializer} for {@link UniformPath}s. Several serialization schemes are supported.
 */
public abstract sealed class UniformPathSerializer implements ISerializer<UniformPath, byte[]> {

	/**
	 * Creates a new default serializer instance. The order of keys in this
	 * serialization scheme corresponds to the lexicographic order of the {@link UniformPath}s
	 * they serialize.
	 *
	 * If supportIncompletePaths is set, prefixes of the serialized
	 * form of a path may also represent a valid entry. Otherwise, a
	 * trailing separator is appended to the serialized form of each path.
	 *
	 * Completeness is meant with respect to the tree structure of the
	 * UniformPath. E.g.:
	 * <ul>
	 * <li> with this flag, "plain|foo/bar" matches "plain|foo/bar/baz" and "plain|foo/barbecue",
	 * <li> without this flag, "plain|foo" matches "plain|foo/bar" and "plain|foo/dog", but not
	 * "plain|foobar".
	 * </ul>
	 *
	 * @see #supportsPrefixQueries()
	 * @see #supportsRangeQueries()
	 */
	public static UniformPathSerializer defaultSerializer(boolean supportIncompletePaths) {
		return new DefaultUniformPathSerializer(supportIncompletePaths);
	}

	/**
	 * Creates a new segment-abbreviating serializer instance. This serialization
	 * scheme supports prefix-queries (all {@link UniformPath} starting with a
	 * given segment).
	 *
	 * Note: See {@link #fullAbbreviatingSerializer(StorageStringAbbreviator)} for
	 * creating even more space efficient keys
	 *
	 * @see #supportsPrefixQueries()
	 * @see #supportsRangeQueries()
	 */
	public static UniformPathSerializer segmentAbbreviatingSerializer(StorageStringAbbreviator abbreviator) {
		return new SegmentAbbreviatingUniformPathSerializer(abbreviator);
	}

	/**
	 * Creates a new full-abbreviating serializer instance. In contrast
	 * to the {@link #segmentAbbreviatingSerializer(StorageStringAbbreviator)} the UniformPath is not
	 * abbreviated segment-wise but as a whole. This leads to a more compact database footprint. This
	 * serialization scheme supports neither prefix nor range queries using
	 * UniformPaths.
	 *
	 * @see #supportsRangeQueries()
	 * @see #supportsPrefixQueries()
	 */
	public static UniformPathSerializer fullAbbreviatingSerializer(StorageStringAbbreviator abbreviator) {
		return new FullAbbreviatingUniformPathSerializer(abbreviator);
	}

	/**
	 * Creates a new stringLike serializer instance. In contrast to the
	 * {@link #fullAbbreviatingSerializer(StorageStringAbbreviator)} the keys are not
	 * abbreviated. In contrast to the {@link #defaultSerializer(boolean)}
	 * they represent the string form of the {@link UniformPath}, i.e. do not
	 * include a prefix byte representing the {@link EType}.
	 *
	 * @see #supportsRangeQueries()
	 * @see #supportsPrefixQueries()
	 * @see #distinguishesCodePaths()
	 */
	public static UniformPathSerializer stringLikeSerializer() {
		return new StringLikeUniformPathSerializer();
	}

	/**
	 * Tests whether this serializer supports range queries for keys serialized
	 * with this implementation.
	 */
	public abstract boolean supportsRangeQueries();

	/**
	 * Tests whether this serializer supports prefix queries for keys serialized
	 * with this implementation.
	 */
	public abstract boolean supportsPrefixQueries();

	/**
	 * Tests whether this serializer matches "incomplete" UniformPaths. E.g.
	 * "plain|foo/bar" with this flag set to true matches "plain|foo/bar/baz"
	 * and "plain|foo/barbecue" from a UniformPath abstraction point of view
	 * (using {@link UniformPath#startsWith(UniformPath)}).
	 */
	public abstract boolean matchesIncompletePaths();

	/**
	 * Tests whether this serializer distinguishes code paths, i.e. whether this
	 * serializer returns different serialized keys for code paths with the same
	 * internal path that belong to different subsystems.
	 */
	public boolean distinguishesCodePaths() {
		return true;
	}

	@Override
	public abstract String toString();

	private static byte[] serializeType(EType type) {
		return new byte[] { (byte) type.ordinal() };
	}

	private static EType deserializeType(byte[] value) {
		return EType.valueOf(value[0]);
	}

	/** Implementation for default scheme. */
	private static final class DefaultUniformPathSerializer extends UniformPathSerializer {

		private static final byte[] SEPARATOR = { 0 };

		/** Flag indicating whether to support incomplete paths. */
		private final boolean supportIncompletePaths;

		/** Constructor. */
		public DefaultUniformPathSerializer(boolean supportIncompletePaths) {
			this.supportIncompletePaths = supportIncompletePaths;
		}

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) {
			List<byte[]> parts = new ArrayList<>();
			parts.add(serializeType(value.getType()));
			for (String segment : value.getPathSegments()) {
				parts.add(SEPARATOR);
				parts.add(StringUtils.stringToBytes(segment));
			}
			if (!supportIncompletePaths) {
				parts.add(SEPARATOR);
			}
			return ByteArrayUtils.concat(parts);
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) {
			EType type = deserializeType(value);

			// skip the type byte and the first separator
			List<String> segments = new ArrayList<>();
			for (int offset = 2; offset < value.length;) {
				int endIndex = ByteArrayUtils.indexOf(SEPARATOR, value, offset);
				if (endIndex < 0) {
					CCSMAssert.isTrue(supportIncompletePaths, "Did not find separator");
					endIndex = value.length;
				}
				segments.add(StringUtils.bytesToString(value, offset, endIndex - offset));
				offset = endIndex + 1;
			}

			return UniformPath.ofSegments(type, segments);
		}

		@Override
		public boolean supportsRangeQueries() {
			return true;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return true;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return supportIncompletePaths;
		}

		@Override
		public String toString() {
			return "DefaultUniformPathSerializer(" + supportIncompletePaths + ")";
		}
	}

	/** Implementation for the segment-abbreviating scheme. */
	private static final class SegmentAbbreviatingUniformPathSerializer extends UniformPathSerializer {

		/** Abbreviator for UniformPath segments. */
		private final StorageStringAbbreviator abbreviator;

		/** Constructor. */
		private SegmentAbbreviatingUniformPathSerializer(StorageStringAbbreviator abbreviator) {
			this.abbreviator = Objects.requireNonNull(abbreviator, "abbreviator");
		}

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) throws StorageException {
			List<byte[]> parts = new ArrayList<>();

			parts.add(serializeType(value.getType()));
			for (String segment : value.getPathSegments()) {
				parts.add(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(segment)));
			}
			return ByteArrayUtils.concat(parts);
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) throws StorageException {
			EType type = deserializeType(value);

			List<String> segments = new ArrayList<>();

			for (int offset = 1; offset < value.length;) {
				segments.add(abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(value, offset)));
				offset = offset + 4;
			}

			return UniformPath.ofSegments(type, segments);
		}

		@Override
		public boolean supportsRangeQueries() {
			return false;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return true;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return false;
		}

		@Override
		public String toString() {
			return "SegmentAbbreviatingUniformPathSerializer";
		}
	}

	/**
	 * Implementation for the full-abbreviating scheme. In contrast to the
	 * {@link SegmentAbbreviatingUniformPathSerializer} the UniformPath is not
	 * abbreviated segment-wise but as a whole. This leads to a more compact
	 * database footprint. This serialization scheme supports neither prefix nor
	 * range queries using UniformPaths.
	 */
	private static final class FullAbbreviatingUniformPathSerializer extends UniformPathSerializer {

		/** Abbreviator for UniformPaths. */
		private final StorageStringAbbreviator abbreviator;

		/** Constructor. */
		public FullAbbreviatingUniformPathSerializer(StorageStringAbbreviator abbreviator) {
			this.abbreviator = Objects.requireNonNull(abbreviator, "abbreviator");
		}

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) throws StorageException {
			return ByteArrayUtils.concat(serializeType(value.getType()),
					ByteArrayUtils.intToByteArray(abbreviator.abbreviate(value.getPathSegmentsString())));
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) throws StorageException {
			EType type = deserializeType(value);
			String pathString = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(value, 1));
			return UniformPath.parse(type, pathString);
		}

		@Override
		public boolean supportsRangeQueries() {
			return false;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return false;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return false;
		}

		@Override
		public String toString() {
			return "FullAbbreviatingUniformPathSerializer";
		}

	}

	/** Implementation of the string-like scheme. */
	private static final class StringLikeUniformPathSerializer extends UniformPathSerializer {

		/** Serializer for strings. */
		private static final ISerializer<String, byte[]> DELEGATE = ISerializer.forString();

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) throws StorageException {
			return DELEGATE.serialize(value.toString());
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) throws StorageException {
			return UniformPath.parse(DELEGATE.deserialize(value));
		}

		@Override
		public boolean supportsRangeQueries() {
			return true;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return true;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return true;
		}

		@Override
		public boolean distinguishesCodePaths() {
			return false;
		}

		@Override
		public String toString() {
			return "StringLikeUniformPathSerializer";
		}
	}
}
