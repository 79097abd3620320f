package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * For optimal cross-browser compatibility, certain JavaScript method calls should be replaced with their matching Google
 * Closure methods. E.g., consistent usage of goog.array.forEach() method from Google Closure library instead of
 * JavaScript forEach() method helps avoid bugs with NodeList type, since goog.array.forEach() can be called both on
 * NodeList and Array types (i.e., both implementations of IArrayLike<Element> interface returned from many Google
 * Closure method calls) in all browsers.
 * </p>
 * <p>
 * Please note that this check uses a heuristic which might lead to false positives.
 * </p>
 *
 */
@Check(
        name = "Google Closure Method Check",
        description = "For optimal cross-browser compatibility, certain JavaScript method calls should be replaced " +
                "with their matching Google Closure methods. E.g., consistent usage of goog.array.forEach() method " +
                "from Google Closure library instead of JavaScript forEach() method helps avoid bugs with NodeList " +
                "type since goog.array.forEach() can be called both on NodeList and Array types (i.e., both " +
                "implementations of IArrayLike<Element> interface returned from many Google Closure method calls) " +
                "in all browsers." +
                "Please note that this check uses a heuristic which might lead to false positives.",
        groupName = "Cross-Browser Compatibility",
        defaultEnablement = EFindingEnablement.OFF,
        languages = ELanguage.JAVASCRIPT,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UseClosureMethodInsteadCheck extends JavascriptMethodCompatibilityCheckBase {

    /**
     * Keyed by the bare method name only, so a String and an Array method of the same name would
     * share one entry, and the later registration wins. No two names below collide.
     */
    private final Map<String, String> closureReplacements = new HashMap<>();

    @Override
    // Note: There is no easy way to handle:
    //
    //      String.prototype.trim.call()
    //
    // nor
    //
    //      Array.prototype.forEach.call()
    protected void buildMethodMap() {
        addSuspiciousStringMethod("contains", 1, 2);
        addSuspiciousStringMethod("endsWith", 1, 2);
        addSuspiciousStringMethod("startsWith", 1, 2);
        addSuspiciousStringMethod("trim", NO_ARGS);
        addSuspiciousArrayMethod("filter", 1, 2);
        addSuspiciousArrayMethod("find", 1, 2);
        addSuspiciousArrayMethod("findIndex", 1, 2);
        addSuspiciousArrayMethod("forEach", 1, 2);
        addSuspiciousArrayMethod("indexOf", 2);
        addSuspiciousArrayMethod("map", 1, 2);
        addSuspiciousArrayMethod("reduce", 1, 2);
        addSuspiciousArrayMethod("some", 1, 2);
    }

    /**
     * Maps a String method to the same name under goog.string, e.g. "trim" to "goog.string.trim".
     */
    private void addSuspiciousStringMethod(String methodName, Integer... argsCountInterval) {
        addSuspiciousMethod(methodName, "goog.string." + methodName, argsCountInterval);
    }

    /**
     * Maps an Array method to the same name under goog.array, e.g. "forEach" to
     * "goog.array.forEach".
     */
    private void addSuspiciousArrayMethod(String methodName, Integer... argsCountInterval) {
        addSuspiciousMethod(methodName, "goog.array." + methodName, argsCountInterval);
    }

    /**
     * Records the replacement before registering with the base check, so every method added
     * through here has a map entry. A method registered directly on the base would make the
     * finding message read "null()".
     */
    protected void addSuspiciousMethod(String methodName, String closureMethod, Integer... argsCountInterval) {
        closureReplacements.put(methodName, closureMethod);
        super.addSuspiciousMethod(methodName, argsCountInterval);
    }

    @Override
    protected String getFindingMessage(String methodName) {
        // For example, "forEach" yields: `forEach()` should be replaced with
        // `goog.array.forEach()`.
        return "`" + methodName + "()` should be replaced with `" + closureReplacements.get(methodName) + "()`";
    }
}
