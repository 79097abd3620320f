package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/** MAAB (MathWorks Automotive Advisory Board) modeling guidelines, version 2019b, for Simulink models. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
@RulesetAnnotation(name = RulesetMaab2019b.RULESET_NAME, rules = EMaab2019bRule.class, targetLanguages = {
		ELanguage.SIMULINK })
public @interface RulesetMaab2019b {

	/** The ruleset name of the MAAB 2019b guidelines. */
	public final static String RULESET_NAME = "MAAB 2019b";

	/** The {@link EMaab2019bRule} the annotated type belongs to. */
	public EMaab2019bRule value();
}
