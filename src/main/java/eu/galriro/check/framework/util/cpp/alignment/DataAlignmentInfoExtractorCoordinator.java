package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * Coordinated for selecting and applying {@link IAlignmentInfoExtractor}s to {@link ShallowEntity}s.
 */
public class DataAlignmentInfoExtractorCoordinator {
	/**
	 * Order matters because the first applicable extractor wins; suppliers defer creating each
	 * singleton until it is first asked for.
	 */
	private static final List<Supplier<IAlignmentInfoExtractor<?>>> AVAILABLE_EXTRACTORS = List.of(
			AttributeEntityAlignmentInfoExtractor::getInstance, StructAlignmentInfoExtractor::getInstance,
			UnionAlignmentInfoExtractor::getInstance);

	/**
	 * Extracts information affecting main memory from the specified {@link ShallowEntity}s.
	 * <p>
	 * NOTE: Only {@link ShallowEntity}s which for which an extractor is available are considered. All others are
	 * ignored.
	 */
	public static List<DataAlignmentInfo> extract(List<ShallowEntity> entities, AlignmentExtractionContext context) {
		List<EntityAlignmentInfoBase> entityAlignmentInfos = new ArrayList<>();
		// Entities are handled in input order; the containment check below relies on a nested
		// entity coming directly after its type entity.
		Queue<ShallowEntity> remainingEntities = new LinkedList<>(entities);
		while (!remainingEntities.isEmpty()) {
			ShallowEntity entity = remainingEntities.remove();
			IAlignmentInfoExtractor<?> extractor = getApplicableExtractor(entity);
			// Entities without an extractor contribute nothing, not even an unknown entry.
			if (extractor == null) {
				// not extractable, can be ignored
				continue;
			}
			EntityAlignmentInfoBase entityAlignmentInfo = extractor.extract(entity, context);
			if (entityAlignmentInfo instanceof TypeEntityAlignmentInfo) {
				// Only the single next entity is checked; it is skipped if it includes the type's
				// last relevant token, and any later entity is processed normally.
				ShallowEntity subsequentEntity = remainingEntities.peek();
				if (subsequentEntity != null && subsequentEntity.includedTokens()
						.contains(
								((TypeEntityAlignmentInfo) entityAlignmentInfo).getLastRelevantToken())) {
					// the next entity is contained within the current entity, so remove it from the list and don't
					// process it
					remainingEntities.remove();
				}
			}
			// remember the information
			entityAlignmentInfos.add(entityAlignmentInfo);
		}
		// Each info's effective memory impact is flattened in input order.
		return entityAlignmentInfos.stream().map(EntityAlignmentInfoBase::getEffectiveMemoryImpact)
				.flatMap(Collection::stream).toList();
	}

	/**
	 * Returns the first applicable {@link IAlignmentInfoExtractor} for the specified {@link ShallowEntity}, 'null' if
	 * no applicable extractor was found.
	 */
	private static IAlignmentInfoExtractor<?> getApplicableExtractor(ShallowEntity entity) {
		for (Supplier<IAlignmentInfoExtractor<?>> extractorSupplier : AVAILABLE_EXTRACTORS) {
			IAlignmentInfoExtractor<?> extractor = extractorSupplier.get();
			if (extractor.isApplicable(entity)) {
				return extractor;
			}
		}
		return null;
	}
}
