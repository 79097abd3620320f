package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Base class of checks that process the entities an XPath expression selects, one by one. */
public abstract class EntityCheckBase extends CheckImplementationBase {

	/** Returns the XPath expression selecting the entities to process. */
	protected abstract String getXPathSelectionString();

	/** Processes one selected entity. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;

	/** Returns the selected entities to process; all of them unless overridden. */
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		return entities;
	}

	/** Processes the selected entities in document order. */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : filterEntities(select(getXPathSelectionString()))) {
			processEntity(entity);
		}
	}
}
