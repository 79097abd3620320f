package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/** MISRA C++:2008 standard violations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
@RulesetAnnotation(name = RulesetMisraCpp08.RULESET_NAME, rules = EMisraCpp08Rule.class, targetLanguages = {
		ELanguage.CPP, ELanguage.OBJECTIVE_CPP })
@Repeatable(RulesetMisraCpp08Repeater.class)
public @interface RulesetMisraCpp08 {

	/** The ruleset name of the MISRA C++:2008 set of rules. */
	public final static String RULESET_NAME = "MISRA C++:2008";

	/** The {@link EMisraCpp08Rule} the annotated type belongs to. */
	public EMisraCpp08Rule value();

}
