package eu.galriro.check.framework.util.cpp.alignment;

import org.jspecify.annotations.Nullable;

/**
 * Holds information about a concrete data item and its impact on main memory, i.e. the alignment and how much memory it
 * requires (not including alignment). Depending on the type of data, this can also be the sum of its contained data
 * items or in case of arrays it also involves the number of elements.
 * 
 * Note that the size does not include the padding, this needs to be calculated for the whole data structure it is
 * contained in.
 */
public class DataAlignmentInfo {
	/** Value of {@link #getSize()} or {@link #getAlignment()} if it was not possible to determine these values. */
	public static final int UNKNOWN = -1;

	/** {@link #alignment} value used for "no explicit alignment limit". */
	public static final int NO_ALIGNMENT_LIMIT = Integer.MAX_VALUE;

	/** Value for {@link #getType()} if the type is unknown. */
	public static final String UNKNOWN_TYPE = "<unknown type>";

	/** Name of the variable, 'null' if the variable has no name. */
	private final @Nullable String name;

	/** Type of the data. */
	private final String type;

	/** Size of the data. */
	private final int size;

	/** Alignment of the data item. */
	private final int alignment;

	/**
	 * No validation: size and alignment may be UNKNOWN (-1), and alignment may be
	 * NO_ALIGNMENT_LIMIT.
	 */
	protected DataAlignmentInfo(@Nullable String name, String type, int size, int alignment) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.alignment = alignment;
	}

	/** Returns if the size and alignment could be determined. */
	public final boolean hasKnownAlignment() {
		// Only alignment is tested; infos from createUnknown have both size and alignment set to
		// UNKNOWN, so for them this also means the size is unknown.
		return alignment != UNKNOWN;
	}

	/** Creates {@link DataAlignmentInfo} for unknown data. */
	static DataAlignmentInfo createUnknown() {
		return createUnknown(UNKNOWN_TYPE);
	}

	/** Creates {@link DataAlignmentInfo} for unknown data for a known type. */
	static DataAlignmentInfo createUnknown(String typeName) {
		// Unknown infos never carry a variable name, even where the caller knew it.
		return new DataAlignmentInfo(null, typeName, UNKNOWN, UNKNOWN);
	}

	/** See {@link #name} */
	public @Nullable String getName() {
		return name;
	}

	/** See {@link #type}. */
	public String getType() {
		return type;
	}

	/** See {@link #size}. */
	public int getSize() {
		return size;
	}

	/** See {@link #alignment}. */
	public int getAlignment() {
		return alignment;
	}
}
