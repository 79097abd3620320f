package org.solmerio.lib.commons.classindex;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation type whose annotated classes are meant to be discovered at run time. It is retained at run
 * time, so discovery code can tell such annotation types apart via
 * {@link Class#isAnnotationPresent(Class)}.
 * <p>
 * This marker does not make the class index annotation processor ({@code org.atteo.classindex}) index the classes
 * carrying the marked annotation: that processor only honours its own {@code org.atteo.classindex.IndexAnnotated}
 * placed directly on the annotation type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface IndexAnnotated {
}
