/*
 * Reports each import whose name ends with an asterisk. The base class selects the import META
 * entities and passes each one to processEntity.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** {@SolmeRio.Doc} */
@ACheck(name = "No star imports", description = "Star imports must not be used, because"
		+ "they clutter the local namespace.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoStarImportsCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The single leading slash limits selection to import entities at the top level of the
		// file.
		return "/META[subtype('import')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// For "java.util.*" the name ends with "*" and the finding covers the whole import entity,
		// while "java.util.List" passes.
		if (entity.getName().endsWith("*")) {
			createFinding("Do not use star import: " + entity.getName(), entity);
		}

	}
}
