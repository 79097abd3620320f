package eu.galriro.check.framework.util.cpp.alignment;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * {@link DataAlignmentInfo} for "container type" data, i.e., members have their own alignment. Example types are struct
 * and union.
 */
public class ContainerTypeDataAlignmentInfo extends DataAlignmentInfo {

	/** Members of the container type. */
	private final List<DataAlignmentInfo> members;

	/** Padding */
	private final int padding;

	/** Maximum member alignment. */
	private final int maximumMemberAlignment;

	/**
	 * Creates the info without a name; withName attaches one later.
	 */
	protected ContainerTypeDataAlignmentInfo(String type, int size, int alignment, List<DataAlignmentInfo> members,
			int padding, int maximumMemberAlignment) {
		this(null, type, size, alignment, members, padding, maximumMemberAlignment);
	}

	private ContainerTypeDataAlignmentInfo(@Nullable String name, String type, int size, int alignment,
			List<DataAlignmentInfo> members, int padding, int maximumMemberAlignment) {
		super(name, type, size, alignment);
		this.members = members;
		this.padding = padding;
		this.maximumMemberAlignment = maximumMemberAlignment;
	}

	/** Creates a copy of this info with the specified {@code name}. */
	public ContainerTypeDataAlignmentInfo withName(@Nullable String name) {
		// The copy keeps every value and shares the same members list instance.
		return new ContainerTypeDataAlignmentInfo(name, getType(), getSize(), getAlignment(), members, padding,
				maximumMemberAlignment);
	}

	/** See {@link #members}. */
	public List<DataAlignmentInfo> getMembers() {
		return members;
	}

	/** See {@link #padding}. */
	public int getPadding() {
		return padding;
	}

	/** See {@link #maximumMemberAlignment}. */
	public int getMaximumMemberAlignment() {
		return maximumMemberAlignment;
	}
}
