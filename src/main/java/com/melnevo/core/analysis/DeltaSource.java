package com.melnevo.core.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link KeyDelta} field of an analysis step that the engine fills with the keys of the given index that
 * were added, changed or deleted since the step's last successful run.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeltaSource {

	/** The index (annotated with {@code @Index}) whose changes the step gets. */
	Class<?> value();
}
