/*
 * Declares a Java check, run on the abstract syntax tree, whose only unwanted method, handed to
 * the unwanted-method-calls base class, is Thread.sleep.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Set;

@Check(
		id = "cqse-avoid-calling-thread-sleep",
		languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
	)
public class AvoidCallingThreadSleepCheck extends UnwantedMethodCallsCheckBase {

	@Override
	protected Set<String> getUnwantedMethods() {
		// The singleton set is immutable and holds exactly one class-qualified name.
		return Collections.singleton("Thread.sleep");
	}

}
