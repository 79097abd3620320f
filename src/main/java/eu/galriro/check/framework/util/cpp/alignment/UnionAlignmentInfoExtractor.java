/*
 * Computes the size and padding of a union and plugs into the base extractor's template: the base
 * filters out static members, resolves the alignment, and calls extractFromType here only with a
 * non-empty member list of which at least one has a known alignment.
 */
package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.List;

/**
 * Computes alignment information of union definitions.
 */
public class UnionAlignmentInfoExtractor extends TypeEntityAlignmentInfoExtractor {

  private static UnionAlignmentInfoExtractor singletonInstance;

  private UnionAlignmentInfoExtractor() {
  }

  @Override
  public final boolean isApplicable(ShallowEntity entity) {
    // Only TYPE entities whose subtype is exactly "union" qualify; the base extract rejects any
    // other entity through its precondition.
    return entity.getType() == EShallowEntityType.TYPE
        && "union".equals(entity.getSubtype());
  }

  @Override
  protected final ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity union,
      List<DataAlignmentInfo> members, int alignment, int maximumMemberAlignment) {
    int largestMember = getLargestMember(members);
    int size = largestMember + BinarySizeCheckUtils.calculatePadding(largestMember, alignment);
    int smallestMember = getSmallestMember(members);
    // Padding counts the bytes the smallest member leaves unused, e.g. member sizes 8 and 2 give a
    // size of at least 8 and padding of that size minus 2.
    int padding = size - smallestMember;
    return createInfo(union, size, alignment, members, padding, maximumMemberAlignment);
  }

  /**
   * The base passes a non-empty list, so the fallback of 1 is not reached on that path.
   */
  private static int getLargestMember(List<DataAlignmentInfo> members) {
    return members.stream()
        .mapToInt(DataAlignmentInfo::getSize)
        .max()
        .orElse(1);
  }

  private static int getSmallestMember(List<DataAlignmentInfo> members) {
    return members.stream()
        .mapToInt(DataAlignmentInfo::getSize)
        .min()
        .orElse(1);
  }

  /**
   * Created on the first call; later calls return that same instance.
   */
  public static UnionAlignmentInfoExtractor getInstance() {
    if (singletonInstance == null) {
      singletonInstance = new UnionAlignmentInfoExtractor();
    }
    return singletonInstance;
  }

}
