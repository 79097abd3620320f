/*
 * Stores finding properties per scanner language with a default set, wrapping each given map in
 * UnmodifiableMap, and answers lookups with the language's own map or else the defaults.
 */
package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

public class CheckFindingPropertiesByLanguage {

    private final Map<ELanguage, UnmodifiableMap<String, String>> checkFindingPropertiesByLanguage;
    private final UnmodifiableMap<String, String> defaultCheckFindingProperties;

    public CheckFindingPropertiesByLanguage(
            Map<ELanguage, Map<String, String>> checkFindingPropertiesByLanguage,
            Map<String, String> defaultCheckFindingProperties) {
        // Language keys pass through unchanged, and each language's map is wrapped by the
        // UnmodifiableMap constructor.
        this.checkFindingPropertiesByLanguage = CollectionUtils.map(checkFindingPropertiesByLanguage, Function.identity(),
                UnmodifiableMap::new);
        this.defaultCheckFindingProperties = new UnmodifiableMap<>(defaultCheckFindingProperties);
    }

    public UnmodifiableMap<String, String> getFindingProperties(ELanguage language) {
        // A language's map replaces the defaults rather than merging with them, so a key missing
        // there is not filled from the defaults.
        return this.checkFindingPropertiesByLanguage.getOrDefault(language, this.defaultCheckFindingProperties);
    }
}
