package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks that process the header tokens (own start tokens) of each selected entity; the tokens of
 * nested entities are left to their own selection.
 */
public abstract class EntityTokenCheckBase extends EntityCheckBase {

	/** Processes the header tokens of one selected entity. */
	protected abstract void processTokens(List<IToken> tokens) throws CheckException;

	/** Processes the entity's own start tokens. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		processTokens(entity.ownStartTokens());
	}
}
