package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.classindex.IndexAnnotated;

/**
 * The older form of {@link Check}: registers a check by its readable name, which also serves as its id. The
 * registry accepts both annotations.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface ACheck {

	/** Readable name of the check; also its id. */
	String name();

	/** Description of the check's goal. */
	String description();

	/** An optional group name. */
	String groupName() default "";

	/** Default rating of the check's findings. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/** Languages of this check. */
	ELanguage[] languages();

	/** The parts of the analysis the check needs. */
	ECheckParameter[] parameters() default {};
}
