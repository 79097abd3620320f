/*
 * Reports Java and C# catch clauses whose caught type is the null pointer exception, through two
 * hooks of CatchExceptionCheckBase. One hook decides from the caught class name whether a finding
 * is warranted, and the other supplies the message for it. The decision is delegated to the
 * language-specific LanguageFeatureParser, chosen by the language of the current context.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This check detects usages of the NullPointerException type in catch clauses.
 * Used for Java and C#.
 */
@Check(id = "cqse-catch-null-pointer-exception", languages = { ELanguage.JAVA,
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchNullPointerExceptionCheck extends CatchExceptionCheckBase {

	@Override
	protected String getFindingMessage(Optional<String> className) {
		// Calls get() without checking, so it relies on a name being present;
		// createFindingForException below returns false for an empty name.
		return "Catch clause catches `" + className.get() + "`";
	}

	@Override
	protected boolean createFindingForException(Optional<String> className,
			ShallowEntity shallowEntity) throws CheckException {
			// An empty name means no class name was available, so no finding is made.
			if (className.isEmpty()) {
				return false;
			}

			switch (context.getLanguage()) {
			case JAVA:
				return LanguageFeatureParser.JAVA.isNullPointerExceptionClass(className.get());
			case CS:
				return LanguageFeatureParser.CS.isNullPointerExceptionClass(className.get());
			default:
				// The check is registered only for JAVA and CS, so this branch marks an unexpected
				// language; the return keeps the method complete after the assertion call.
				CCSMAssert.fail("Expected only Java or C# as input language");
				return false;
			}
		}

}
