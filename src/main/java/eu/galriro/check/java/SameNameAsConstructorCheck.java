/*
 * Reports methods, instance or static, that sit directly inside a type and have exactly the type's
 * name. The finding is placed on the method's first line.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates a finding for methods that have the same name as the enclosing
 * type's constructor.
 */
@ACheck(name = "Method must not be named like constructor",
	description = "A method should not be named like its containing type's constructor, because this can lead to confusion.",
	groupName = "Bad practice", 
	defaultEnablement = EFindingEnablement.YELLOW,
	languages = { ELanguage.JAVA },
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SameNameAsConstructorCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// The child step means only methods whose parent is a TYPE entity are selected, which lets
		// processEntity read the type name from getParent().
		return "//TYPE/METHOD[subtype('method') or subtype('static method')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		String methodName = entity.getName();
		ShallowEntity parent = entity.getParent();
		String parentName = parent.getName();
		// Equality is case-sensitive, so class Foo with a method foo is not reported.
		if (methodName.equals(parentName)) {
			createFindingOnFirstLine(new StringBuilder().append("Method ").append(methodName)
					.append(" must not be named like the constructor").toString(), entity);
		}
	}
}
