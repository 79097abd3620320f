package eu.galriro.check.plsql;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Flags PL/SQL functions that contain more than one RETURN statement.
 */
@Check(id = "cqse-no-multiple-returns", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidMultipleReturnsInFunctionCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<ShallowEntity> returnEntities = getReturnEntities(entity);
		// Zero or one RETURN is fine; a finding needs at least two, counted across all nesting
		// levels below the function, nested functions and procedures aside.
		if (returnEntities.isEmpty() || returnEntities.size() == 1) {
			return;
		}

		buildFinding("Function `" + entity.getName() + "` should not contain more than one `RETURN` statement",
				buildLocation().forEntityFirstLine(entity)).createAndStore();
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//METHOD[subtype('function')]";
	}

	/**
	 * Returns all 'RETURN' statements in the current function entity.
	 */
	private List<ShallowEntity> getReturnEntities(ShallowEntity entity) {
		List<ShallowEntity> result = new ArrayList<ShallowEntity>();

		UnmodifiableList<ShallowEntity> children = entity.getChildren();
		// A leaf entity ends the recursion with an empty list.
		if (children.isEmpty()) {
			return result;
		}

		for (ShallowEntity child : children) {
			// Recursion stops at a RETURN, so its children are not searched; every other child is
			// descended into, including nested blocks, but not nested functions or procedures,
			// whose RETURNs are their own.
			if (child.getSubtype().equals("return")) {
				result.add(child);
			} else if (child.getType() != EShallowEntityType.METHOD) {
				result.addAll(getReturnEntities(child));
			}
		}

		return result;
	}

}
