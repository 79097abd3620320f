package org.solmerio.lib.simulink.types;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for Simulink data types (<code>double</code>, <code>int8</code>, <code>boolean</code>, …). */
public final class SimulinkDataTypeUtils {

	/** The built-in numeric types, by increasing largest value. */
	private static final List<String> TYPES_BY_RANGE = List.of("boolean", "int8", "uint8", "int16", "uint16", "int32",
			"uint32", "int64", "uint64", "single", "double");

	/**
	 * Returns the type whose largest value is the largest of the given types; types that are not built-in numeric
	 * types rank below all others. <code>null</code> for no types.
	 */
	public static String selectDataTypeWithLargestRange(Collection<String> dataTypes) {
		return dataTypes.stream().max(Comparator.comparingInt(TYPES_BY_RANGE::indexOf)).orElse(null);
	}

	/** Prevents instantiation. */
	private SimulinkDataTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
