package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** The alignment information extracted from one {@link ShallowEntity} (see {@link IAlignmentInfoExtractor}). */
public abstract class EntityAlignmentInfoBase {

	/** The entity the information was extracted from. */
	private final ShallowEntity entity;

	/** Constructor. */
	protected EntityAlignmentInfoBase(ShallowEntity entity) {
		this.entity = entity;
	}

	/** See {@link #entity}. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the data items the entity adds to the memory of its container, in declaration order. */
	public abstract List<DataAlignmentInfo> getEffectiveMemoryImpact();
}
