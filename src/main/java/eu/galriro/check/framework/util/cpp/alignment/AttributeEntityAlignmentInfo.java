package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** The alignment information of an attribute entity: one data item per variable it declares. */
public class AttributeEntityAlignmentInfo extends EntityAlignmentInfoBase {

	/** The data items of the declared variables. */
	private final List<DataAlignmentInfo> dataAlignmentInfos;

	/** Constructor. */
	public AttributeEntityAlignmentInfo(ShallowEntity attribute, List<DataAlignmentInfo> dataAlignmentInfos) {
		super(attribute);
		this.dataAlignmentInfos = dataAlignmentInfos;
	}

	/** {@inheritDoc} */
	@Override
	public List<DataAlignmentInfo> getEffectiveMemoryImpact() {
		return dataAlignmentInfos;
	}
}
