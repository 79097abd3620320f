/*
 * Reports a finding for each type, method or attribute entity that carries a Deprecated
 * annotation. The XPath selection string names the entity kinds considered, and processEntity
 * tests each one for the annotation, picks a readable kind label and creates the finding on that
 * entity.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;

/**
 * Identifies deprecated classes, methods and fields.
 */
@Check(id = "cqse-deprecated-annotation", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DeprecatedAnnotationCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//TYPE | //METHOD | //ATTRIBUTE";
	}

	@Override
	protected void processEntity(ShallowEntity shallowEntity) throws CheckException {
		if (EntitySelectionPredicates.annotated("Deprecated").test(shallowEntity)) {
			// Attributes are the only other kind in the selection string, so any entity that is
			// neither TYPE nor METHOD keeps the label Field.
			String type = "Field";
			if (shallowEntity.getType() == EShallowEntityType.TYPE) {
				type = "Type";
			} else if (shallowEntity.getType() == EShallowEntityType.METHOD) {
				type = "Method";
			}

			// For a method named foo this yields: Method `foo` is marked as `@Deprecated`.
			String findingMessage = type + " `" + shallowEntity.getName() + "` is marked as `@Deprecated`";
			createFinding(findingMessage, shallowEntity);
		}
	}
}
