/*
 * Flags calls to the C heap functions calloc, malloc, realloc and free, relying on the inherited
 * unwanted-call detection, which asks this class for the name set and the message text. The
 * message wraps the called name in source-code markup.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/** Implementation for "cqse-forbidden-memory-management-functions" */
@Check(id = "cqse-forbidden-memory-management-functions",
		languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ForbiddenMemoryManagementFunctionsCheck extends UnwantedMethodCallsCheckBase {
	// Names are matched exactly as listed, so variants with other spellings are not covered here.
	private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("calloc",
			"malloc", "realloc", "free");

	@Override
	protected Set<String> getUnwantedMethods() {
		return FORBIDDEN_METHODS;
	}

	@Override
	protected String getFindingMessage(String methodName) {
		return "Avoid manual memory management with " + MarkupUtils.formatAsSourceCode(methodName);
	}
}
