package eu.galriro.check.cpp;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check detects calls of configurable unwanted methods in C/C++ code.
 */
@Check(id = "cqse-cpp-unwanted-method-calls", languages = { ELanguage.CPP,
		ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CppUnwantedMethodCallsCheck extends UnwantedMethodCallsCheckBase {

	/** Names of all methods that shall not be called. */
	@CheckOption(name = "C/C++ Unwanted Methods", description = "Names of methods that should not be called.")
	private Set<String> unwantedMethods = new HashSet<>(CollectionUtils.asHashSet(""));

	/** {@inheritDoc} */
	@Override
	protected Set<String> getUnwantedMethods() {
		// Returns the option field itself rather than a copy, so the base class matches against
		// whatever the configured option currently holds.
		return unwantedMethods;
	}
}
