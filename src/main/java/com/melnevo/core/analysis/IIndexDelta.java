package com.melnevo.core.analysis;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Marker interface for index delta types. These types describe changes to keyed indexes,
 * similar to commits in version control systems. Each delta type can be:
 * <ul>
 *   <li>Checked for emptiness</li>
 *   <li>Combined with other deltas of the same type</li>
 *   <li>Split into smaller chunks for batched processing</li>
 *   <li>Converted to a string-based delta for logging</li>
 *   <li>Instantiated with the static factory method {@code empty()}</li>
 * </ul>
 *
 * <p>Implementing classes <emph>must</emph> be immutable.</p>
 *
 * <p>Implementing classes <emph>should</emph> be marked with {@link IndexValueClass}.</p>
 *
 * @see KeyDelta
 */
@IndexValueClass
public interface IIndexDelta extends Serializable {

	/** Returns whether this delta contains any changes. */
	default boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Returns the number of changes in this delta. This might be the number of keys
	 * for instance.
	 */
	int size();

	/**
	 * Splits this delta into several deltas to optimize for memory or database performance. The maximum
	 * number of keys per delta is {@code maxDeltaSize}.
	 *
	 * @return A list of one or more deltas whose union describes the same index change as this delta.
	 */
	List<? extends IIndexDelta> split(int maxDeltaSize);

	/** Combines this delta with another delta of the same type. */
	IIndexDelta combine(IIndexDelta delta);

	/**
	 * Returns a delta with the same content as this delta, but with all objects converted to strings
	 * for logging purposes.
	 */
	IndexDelta<String> asLogDelta();

	/**
	 * Returns a new, immutable delta that contains no changes. The result of {@link #isEmpty()}
	 * must be {@code true} for the returned instance for all implementing classes.
	 *
	 * @throws IllegalStateException if there is no non-private static method {@code empty()} that
	 *                               has no parameters and that returns an instance of {@code deltaType} on {@code deltaType}
	 */
	static <T extends IIndexDelta> @NonNull T empty(Class<T> deltaType) {
		// Only methods declared directly on deltaType are searched, and the return type must equal
		// deltaType exactly. So every subclass needs its own empty(): the inherited
		// IndexDelta.empty() does not match KeyDelta.class.
		Method factory = Arrays.stream(deltaType.getDeclaredMethods())
				.filter(method -> "empty".equals(method.getName()))
				.filter(method -> Modifier.isStatic(method.getModifiers()))
				// Public visibility is not required, only private factory methods are excluded.
				.filter(method -> !Modifier.isPrivate(method.getModifiers()))
				.filter(method -> method.getParameterCount() == 0)
				.filter(method -> method.getReturnType().equals(deltaType)).findFirst()
				.orElseThrow(() ->
						new IllegalStateException("Delta type %s has no non-private static factory method 'empty'"
								.formatted(deltaType)));
		try {
			// The receiver is null because the factory is static. If a non-private factory cannot
			// be accessed from this package, invoke throws IllegalAccessException, which is
			// reported below as IllegalStateException.
			T emptyDelta = deltaType.cast(factory.invoke(null));
			if (emptyDelta == null) {
				throw new IllegalStateException("Factory method '%s' returned null".formatted(factory));
			}
			// Enforces the contract of this method instead of relying on each factory.
			if (!emptyDelta.isEmpty()) {
				throw new IllegalStateException("Factory method '%s' returned a non-empty delta".formatted(factory));
			}
			return emptyDelta;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create empty delta for type: " + deltaType, e);
		}
	}

	/**
	 * Combines multiple deltas into one single delta by reducing them to a single result, using
	 * {@link IIndexDelta#combine(IIndexDelta)}.
	 */
	static IIndexDelta combineAll(Collection<? extends IIndexDelta> deltas) {
		// Mapping with identity widens the stream to IIndexDelta so that combine fits as the
		// reducer. An empty collection throws, a single delta is returned unchanged, and mixed
		// delta classes fail inside combine.
		return deltas.stream().<IIndexDelta>map(Function.identity()).reduce(IIndexDelta::combine)
				.orElseThrow(() -> new IllegalArgumentException("deltas must not be empty."));
	}

}
