package eu.galriro.check.javascript;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Certain methods like console or debugging methods should be avoided in code
 * because they could introduce unwanted side effects or reduce performance.
 */
@ACheck(name = "Javascript Unwanted Method Calls", description = "Certain methods like console or debugging methods should be avoided in code because they could introduce unwanted side effects or reduce performance.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVASCRIPT },
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavascriptUnwantedMethodCallsCheck extends UnwantedMethodCallsCheckBase {

    /** Names of unwanted methods for Javascript files. */
    @ACheckOption(name = "Javascript Unwanted Methods", description = "Names of methods that should not be called.")
    private Set<String> unwantedMethods = new HashSet<>(CollectionUtils.asHashSet("alert", "console.log"));

    // Returns the option field itself rather than a copy, so whatever set the check framework
    // assigns to it is what the base class matches against; the default holds only "alert" and
    // "console.log".
    @Override
    protected Set<String> getUnwantedMethods() {
        return unwantedMethods;
    }
}
