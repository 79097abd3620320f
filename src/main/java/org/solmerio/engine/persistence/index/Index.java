package org.solmerio.engine.persistence.index;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.schema.EStorageOption;

/** Declares an index class: the name of its store, how the store is kept and which value types it holds. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {

	/** The name of the index, which names its store. */
	String name();

	/** How the index's store is kept. */
	EStorageOption[] options() default {};

	/** The types of the values that the index stores. */
	Class<?>[] valueClasses() default {};
}
