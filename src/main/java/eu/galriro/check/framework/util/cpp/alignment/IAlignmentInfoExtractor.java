package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * API for extracting <b>potentially recursive</b> information impacting main memory from a {@link ShallowEntity}.
 *
 * @param <T>
 *            type of information
 */
public interface IAlignmentInfoExtractor<T extends EntityAlignmentInfoBase> {
	/**
	 * Returns whether this extractor is applicable for the provided {@link ShallowEntity}.
	 *
	 * @param entity
	 *            {@link ShallowEntity}
	 */
	boolean isApplicable(ShallowEntity entity);

	/**
	 * Extracts the information from the provided {@link ShallowEntity}.
	 */
	T extract(ShallowEntity entity, AlignmentExtractionContext context);
}
