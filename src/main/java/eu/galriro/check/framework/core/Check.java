package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.classindex.IndexAnnotated;

/**
 * Registers a Check and declares meta data about it. The annotation is indexed so that annotated checks can be
 * discovered.
 * 
 * All annotations have defaults, but at least use {@link #languages()} to explicitly declare languages.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface Check {

	/** A string that uniquely identifies the Check. */
	String id() default "";

	/** Readable name of the Check. */
	String name() default "";

	/**
	 * Description of the Check. This should describe the goal of the Check, not
	 * the implementation.
	 */
	String description() default "";

	/**
	 * An optional group name, which un-related Checks may choose to use.
	 * <b>IMPORTANT:</b> Each distinct group name must be associated with a
	 * specific category name!
	 */
	String groupName() default "";

	/** The category of the Check. */
	String categoryName() default "Comprehensibility";

	/** Default UI Traffic Light State: Either red, yellow, green or ignore. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/**
	 * Languages of this Check. If a Check is language independent, all
	 * languages must be specified.
	 */
	ELanguage[] languages();

	/** Marks the parameters that must be specified for this Check. */
	ECheckParameter[] parameters() default {};

	/** The targets of the Check. By default, production and test code. */
	ECheckTarget[] target() default {ECheckTarget.PRODUCTION_CODE, ECheckTarget.TEST_CODE};

	/** Java based implementations of phases to use for this Check. */
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};

}
