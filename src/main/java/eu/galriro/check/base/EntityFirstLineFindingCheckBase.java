package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class of checks that report every selected entity on its first line. */
public abstract class EntityFirstLineFindingCheckBase extends EntityFindingCheckBase {

	/** Creates a finding on the entity's first line. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		createFindingOnFirstLine(getFindingMessage(entity), entity);
	}
}
