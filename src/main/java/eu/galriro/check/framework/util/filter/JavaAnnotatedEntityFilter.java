package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Filters Java entities that carry one of the given annotations (compared by their name as written). */
public class JavaAnnotatedEntityFilter {

	/** The names of the filtered annotations. */
	private final Set<String> annotations = new HashSet<>();

	/** Adds names of annotations to filter. */
	public void addAnnotations(Collection<String> annotationNames) {
		annotations.addAll(annotationNames);
	}

	/** Returns whether the entity carries one of the annotations. */
	public boolean isFiltered(ShallowEntity entity) {
		return LanguageFeatureParser.JAVA.hasAnnotation(entity, annotations);
	}
}
