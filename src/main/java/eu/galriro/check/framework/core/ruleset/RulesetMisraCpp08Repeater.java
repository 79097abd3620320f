package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The container of several {@link RulesetMisraCpp08} annotations on one check. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RulesetMisraCpp08Repeater {

	/** The repeated annotations. */
	RulesetMisraCpp08[] value();
}
