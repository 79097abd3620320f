package eu.galriro.check.framework.util.cpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Sizes of C/C++ data types and the padding between data items, for the analysis of memory layouts. */
public final class BinarySizeCheckUtils {

	/** Size in bytes of the built-in types whose size does not depend on the word size. */
	private static final Map<String, Integer> FIXED_SIZES = Map.ofEntries(Map.entry("char", 1), Map.entry("bool", 1),
			Map.entry("_Bool", 1), Map.entry("int8_t", 1), Map.entry("uint8_t", 1), Map.entry("char8_t", 1),
			Map.entry("short", 2), Map.entry("int16_t", 2), Map.entry("uint16_t", 2), Map.entry("char16_t", 2),
			Map.entry("int", 4), Map.entry("float", 4), Map.entry("int32_t", 4), Map.entry("uint32_t", 4),
			Map.entry("char32_t", 4), Map.entry("long long", 8), Map.entry("double", 8), Map.entry("int64_t", 8),
			Map.entry("uint64_t", 8));

	/** The types as large as the architecture's word (on LP64 and ILP32 systems). */
	private static final List<String> WORD_SIZED_TYPES = List.of("long", "size_t", "ssize_t", "ptrdiff_t",
			"intptr_t", "uintptr_t");

	/** Qualifiers and specifiers that do not change a type's size. */
	private static final List<String> IGNORED_WORDS = List.of("const", "volatile", "static", "register", "extern",
			"mutable", "signed", "unsigned");

	/** Not instantiable. */
	private BinarySizeCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the size in bytes of the type with the given name (e.g. <code>unsigned long int</code>,
	 * <code>char *</code>, or <code>int[]</code> for an array's element) on an architecture with the given word size,
	 * or empty for a type of unknown size (e.g. a user-defined type).
	 */
	public static Optional<Integer> determineSizeOfType(String typeName, int architectureWordSizeInBytes) {
		String name = typeName.replace("[]", "").trim();
		if (name.endsWith("*") || name.endsWith("&")) {
			return Optional.of(architectureWordSizeInBytes);
		}
		List<String> words = new ArrayList<>(Arrays.asList(name.replace("std::", "").split("\\s+")));
		boolean hadSignedness = words.contains("signed") || words.contains("unsigned");
		words.removeAll(IGNORED_WORDS);
		// "short int", "long int" and "long long int" name the same types as without "int"
		if (words.size() > 1 && words.getLast().equals("int")) {
			words.removeLast();
		}
		String baseName = String.join(" ", words);
		if (baseName.isEmpty() && hadSignedness) {
			baseName = "int";
		}
		if (WORD_SIZED_TYPES.contains(baseName)) {
			return Optional.of(architectureWordSizeInBytes);
		}
		return Optional.ofNullable(FIXED_SIZES.get(baseName));
	}

	/**
	 * Returns the number of padding bytes needed after the given offset so that the next data item starts at a
	 * multiple of its alignment (0 for an unknown alignment).
	 */
	public static int calculatePadding(int offset, int alignment) {
		if (alignment <= 0) {
			return 0;
		}
		return (alignment - offset % alignment) % alignment;
	}
}
