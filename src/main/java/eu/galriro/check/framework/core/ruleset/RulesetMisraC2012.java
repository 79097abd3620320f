package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/** MISRA C:2012 standard violations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
@RulesetAnnotation(name = RulesetMisraC2012.RULESET_NAME, rules = EMisraC2012Rule.class, targetLanguages = ELanguage.C)
public @interface RulesetMisraC2012 {

	/** The ruleset name of the MISRA C:2012 set of rules. */
	public final static String RULESET_NAME = "MISRA C:2012";

	/** The {@link EMisraC2012Rule} the annotated type belongs to. */
	public EMisraC2012Rule value();
}
