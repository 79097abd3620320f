package eu.galriro.check.framework.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as a configurable option. The field's initial value is the default; the registry sets
 * a configured value by reflection before the check is initialized.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The option's name, unique among the options of a check. */
	String name();

	/** Description of the option. */
	String description();

	/** Whether a text value spans several lines; a collection option then takes one entry per line. */
	boolean multilineText() default false;
}
