/*
 * Flags Python functions defined directly inside another function, using the base class's entity
 * selection and a message naming each nested function and its enclosing one.
 */
package eu.galriro.check.python;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Function definitions within function definitions shall be located at top level.
 */
@Check(name = "Do not nest function definitions", description = "Function definitions should not be nested where top-level "
		+ "private functions can be used.", languages = {
				ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotNestFunctDefsCheck extends EntityFindingCheckBase {

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// Entities come from the selection below, so getParent() is the enclosing function.
		return String.format("Function `%s` nested in `%s`", entity.getName(), entity.getParent().getName());
	}

	@Override
	protected String getXPathSelectionString() {
		// Selects a METHOD whose direct parent is a METHOD, at any depth; in f > g > h, g is
		// reported against f and h against g.
		return "//METHOD/METHOD";
	}

}
