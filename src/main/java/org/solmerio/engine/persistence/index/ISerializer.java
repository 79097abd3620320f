package org.solmerio.engine.persistence.index;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Interface supporting serialization of keys/values provided by the client of an index. There are different
 * layers of data to be stored in addition to the data provided by the client API: Defining the exact
 * structure of data that is being stored with a key, why a serializer should not only support the possibility
 * to translate its data type from or to {@link IStore}'s required types, but rather provide generic functions
 * to translate its data type from and to any "next" layer format.
 * 
 * <p>
 * This interface is intended to compose different implementations of translations between data types. For
 * example, a subinterface may handle the addition of unique ids to keys/values that are otherwise not
 * guaranteed to be unique. Another implementation may add compression to given values. While these
 * implementations serve different purposes, they could and should be composable as a general concept.
 * </p>
 * 
 * @param <INTERNAL>
 *            The internal data type that is to be stored. This may be a more concrete data type (e.g.
 *            compressing an InputStream into a byte array), or a more generic data type (adding a byte array
 *            of unique data to a String).
 * @param <EXTERNAL>
 *            The external data type that is the result of the translation and thus whose instance is actually
 *            stored in a delegated {@link IStore} from other engine components.
 */
public interface ISerializer<INTERNAL, EXTERNAL> {

	/** Translates the given internal value to an external value. */
	@NonNull
	EXTERNAL serialize(@NonNull INTERNAL value) throws StorageException;

	/** Translates the given external value to an internal value. */
	@NonNull
	INTERNAL deserialize(@NonNull EXTERNAL value) throws StorageException;

	/**
	 * Creates an additional translational layer to the serialization. This may be used for nestings of
	 * composite types.
	 */
	default <NEXT> ISerializer<INTERNAL, NEXT> andThen(ISerializer<EXTERNAL, NEXT> next) {
		// Serializing applies this serializer first, then next; deserializing runs in reverse
		// order. For example, forEnumOrdinal maps enum to Integer to byte[] and reads byte[] to
		// Integer to enum.
		return ISerializer.of(value -> next.serialize(serialize(value)),
				value -> deserialize(next.deserialize(value)));
	}

	/** Creates an {@link ISerializer} from the given functions. */
	static <INTERNAL, EXTERNAL> ISerializer<INTERNAL, EXTERNAL> of(
			FunctionWithException<INTERNAL, EXTERNAL, ? extends StorageException> serialize,
			FunctionWithException<EXTERNAL, INTERNAL, ? extends StorageException> deserialize) {
		// Null functions are rejected when the serializer is created rather than on first use.
		Objects.requireNonNull(serialize, "serialize");
		Objects.requireNonNull(deserialize, "deserialize");

		return new ISerializer<>() {
			@Override
			public @NonNull EXTERNAL serialize(@NonNull INTERNAL value) throws StorageException {
				return serialize.apply(value);
			}

			@Override
			public @NonNull INTERNAL deserialize(@NonNull EXTERNAL value) throws StorageException {
				return deserialize.apply(value);
			}
		};
	}

	/** Returns an {@link ISerializer} that first maps using {@code first}, then using {@code second}. */
	static <INTERNAL, INTERMEDIATE, EXTERNAL> ISerializer<INTERNAL, EXTERNAL> mapping(
			ISerializer<INTERNAL, INTERMEDIATE> first, ISerializer<INTERMEDIATE, EXTERNAL> second) {
		return first.andThen(second);
	}

	/** Returns an {@link ISerializer} that maps between {@link Integer}s and {@code byte[]}. */
	static ISerializer<Integer, byte[]> forInteger() {
		return ISerializer.of(value -> ByteArrayUtils.intToByteArray(value), ByteArrayUtils::byteArrayToInt);
	}

	/** Returns an {@link ISerializer} that maps between {@link Long}s and {@code byte[]}. */
	static ISerializer<Long, byte[]> forLong() {
		return ISerializer.of(value -> ByteArrayUtils.longToByteArray(value), ByteArrayUtils::byteArrayToLong);
	}

	/** Returns an {@link ISerializer} that maps between {@link Serializable} and {@code byte[]}. */
	static <T extends Serializable> ISerializer<T, byte[]> forSerializable() {
		// Element type T is inferred per call site, so one method serves keys and values of any
		// Serializable type.
		return ISerializer.of(StorageUtils::serialize, StorageUtils::deserialize);
	}

	/** Returns an {@link ISerializer} that maps between {@link String}s and {@code byte[]}. */
	static ISerializer<String, byte[]> forString() {
		return ISerializer.of(value -> StringUtils.stringToBytes(value), StringUtils::bytesToString);
	}

	/** Returns an {@link ISerializer} that maps between {@link Enum}s and {@code byte[]} using names. */
	static <E extends Enum<E>> ISerializer<E, byte[]> forEnumName(Class<E> enumType) {
		Objects.requireNonNull(enumType, "enumType");
		// The generic bound alone does not stop a raw Class that is not an enum type from being
		// passed, so it is checked at runtime.
		Preconditions.checkArgument(enumType.isEnum(), "Provided type %s is no enum", enumType);

		// Stored data depends on constant names. Renaming a constant makes Enum.valueOf throw
		// IllegalArgumentException for old data, but reordering constants is harmless.
		return ISerializer.mapping(ISerializer.of(Enum::name, value -> Enum.valueOf(enumType, value)),
				ISerializer.forString());
	}

	/**
	 * Returns an {@link ISerializer} that maps between {@link Enum}s and {@code byte[]} using ordinals
	 * (positions).
	 */
	static <E extends Enum<E>> ISerializer<E, byte[]> forEnumOrdinal(Class<E> enumType) {
		Objects.requireNonNull(enumType, "enumType");
		Preconditions.checkArgument(enumType.isEnum(), "Provided type %s is no enum", enumType);
		// The enum constants are looked up once here instead of on each deserialization, since
		// getEnumConstants() returns a fresh copy of the array on every call.
		E[] enumConstants = enumType.getEnumConstants();

		ISerializer<E, Integer> fromEnumToInt = ISerializer.of(Enum::ordinal, value -> {
			// Stored data depends on constant order, so inserting or reordering constants changes
			// what old data means. For an enum with 3 constants, only ordinals 0 to 2 are
			// accepted, and 3 raises a StorageException instead of an array index error.
			if (value < 0 || value >= enumConstants.length) {
				throw new StorageException(
						"Deserialized ordinal (%d) is not available in enum class: %s".formatted(value,
								enumType));
			}
			return enumConstants[value];
		});
		// Enum to Integer via the ordinal, then Integer to byte[].
		return fromEnumToInt.andThen(ISerializer.forInteger());
	}

	/** Identity serializer. */
	static <T> ISerializer<T, T> identity() {
		return ISerializer.of(FunctionWithException.identity(), FunctionWithException.identity());
	}
}
