package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks an annotation type as a ruleset: checks annotated with it (naming one of its rules) implement that rule.
 * Ruleset annotation types are indexed, so that all rulesets can be listed.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
@IndexAnnotated
public @interface RulesetAnnotation {

	/** The name of the ruleset. */
	String name();

	/** The enum of the ruleset's rules. */
	Class<? extends IRulesetRule> rules();

	/** The languages the ruleset applies to. */
	ELanguage[] targetLanguages();
}
