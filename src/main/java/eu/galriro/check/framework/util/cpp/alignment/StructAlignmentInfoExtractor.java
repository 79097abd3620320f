package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * {@link IAlignmentInfoExtractor} for converting {@link EShallowEntityType#TYPE} {@link ShallowEntity}s of sub-type
 * "struct" into {@link TypeEntityAlignmentInfo}s
 */
public class StructAlignmentInfoExtractor extends TypeEntityAlignmentInfoExtractor {

	/** Singleton instance. */
	private static StructAlignmentInfoExtractor singletonInstance;

	/** Returns the singleton instance. */
	public static StructAlignmentInfoExtractor getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new StructAlignmentInfoExtractor();
		}
		return singletonInstance;
	}

	private StructAlignmentInfoExtractor() {
		// singleton instance
	}

	@Override
	public final boolean isApplicable(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.TYPE && "struct".equals(entity.getSubtype());
	}

	@Override
	protected final ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity struct,
			List<DataAlignmentInfo> members, int alignment, int maximumMemberAlignment) {
		// Padding covers the gaps before members plus the end padding up to the struct alignment.
		int padding = calculatePadding(members, alignment, maximumMemberAlignment);
		// empty struct has size 1
		int size;
		// An empty struct is given size 1 rather than 0.
		if (members.isEmpty()) {
			size = 1;
		} else {
			size = sumSize(members) + padding;
		}
		return createInfo(struct, size, alignment, members, padding, maximumMemberAlignment);
	}

	/**
	 * Returns the minimum size of the provided {@link ContainerTypeDataAlignmentInfo} if its members were ordered for
	 * minimizing the {@link ContainerTypeDataAlignmentInfo#getPadding()}.
	 */
	public static int calculateMinimalSize(ContainerTypeDataAlignmentInfo structAlignmentInfo,
			List<DataAlignmentInfo> optimalOrder) {
		int paddingWithOptimalOrder = calculatePadding(optimalOrder, structAlignmentInfo.getAlignment(),
				structAlignmentInfo.getMaximumMemberAlignment());
		// Subtracts the padding saved, e.g. size 24 and padding 10 with an optimal padding of 2
		// gives 16.
		return structAlignmentInfo.getSize() - (structAlignmentInfo.getPadding() - paddingWithOptimalOrder);
	}

	/**
	 * Returns the members of the provided {@link ContainerTypeDataAlignmentInfo} ordered in such a way, that the
	 * {@link ContainerTypeDataAlignmentInfo#getPadding()} is minimized.
	 */
	public static List<DataAlignmentInfo> findOptimalPaddingOrder(ContainerTypeDataAlignmentInfo structAlignmentInfo) {
		List<DataAlignmentInfo> sortedMembers = new ArrayList<>(structAlignmentInfo.getMembers());
		// Sorted by descending alignment; the sort is stable, so members with equal alignment keep
		// their declaration order, and unknown alignment (-1) sorts last.
		sortedMembers.sort(Comparator.comparing(DataAlignmentInfo::getAlignment, Comparator.reverseOrder()));
		return sortedMembers;
	}

	private static int calculatePadding(List<DataAlignmentInfo> members, int alignment, int maximumMemberAlignment) {
		int offset = 0;
		int paddingInBetweenMembers = 0;
		for (DataAlignmentInfo member : members) {
			// Members of unknown alignment neither move the offset nor add padding.
			if (!member.hasKnownAlignment()) {
				continue;
			}

			int requiredPadding = BinarySizeCheckUtils.calculatePadding(offset, getEffectiveAlignment(member,
					maximumMemberAlignment));
			paddingInBetweenMembers += requiredPadding;
			offset += requiredPadding + member.getSize();
		}
		int requiredEndPadding = 0;
		// End padding is added only if at least one member has a known alignment.
		if (members.stream().anyMatch(DataAlignmentInfo::hasKnownAlignment)) {
			// no end padding if no member has a known alignment
			requiredEndPadding = BinarySizeCheckUtils.calculatePadding(offset, alignment);
		}
		return paddingInBetweenMembers + requiredEndPadding;
	}

	private static int sumSize(List<DataAlignmentInfo> members) {
		// The plain sum of member sizes; padding is not included.
		return members.stream().mapToInt(DataAlignmentInfo::getSize).sum();
	}
}
