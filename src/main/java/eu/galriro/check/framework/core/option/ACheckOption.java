package eu.galriro.check.framework.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The older form of {@link CheckOption}, used by checks annotated with the older check annotation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ACheckOption {

	/** The option's name, unique among the options of a check. */
	String name();

	/** Description of the option. */
	String description();
}
