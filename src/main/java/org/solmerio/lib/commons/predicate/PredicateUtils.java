package org.solmerio.lib.commons.predicate;

import java.util.function.Predicate;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for {@link Predicate}s. */
public final class PredicateUtils {

	/** Not instantiable. */
	private PredicateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a predicate that holds exactly where the given predicate does not. */
	public static <T> Predicate<T> not(Predicate<? super T> predicate) {
		return element -> !predicate.test(element);
	}
}
