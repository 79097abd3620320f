package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/** AUTOSAR C++14 guideline violations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
@RulesetAnnotation(name = RulesetAutosarCpp14.RULESET_NAME, rules = EAutosarCpp14Rule.class, targetLanguages = ELanguage.CPP)
public @interface RulesetAutosarCpp14 {

	/** The ruleset name of the AUTOSAR C++14 guidelines. */
	public final static String RULESET_NAME = "AUTOSAR C++14";

	/** The {@link EAutosarCpp14Rule} the annotated type belongs to. */
	public EAutosarCpp14Rule value();
}
