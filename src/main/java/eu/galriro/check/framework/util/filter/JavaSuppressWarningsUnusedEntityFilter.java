package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Filters Java entities whose unused warnings are suppressed: by <code>@SuppressWarnings("unused")</code> on
 * the entity or an enclosing type.
 */
public final class JavaSuppressWarningsUnusedEntityFilter {

	/** The names of the annotation. */
	private static final Set<String> SUPPRESS_WARNINGS = Set.of("SuppressWarnings", "java.lang.SuppressWarnings");

	/** Not instantiable. */
	private JavaSuppressWarningsUnusedEntityFilter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether unused warnings are suppressed for the entity. */
	public static boolean isFiltered(ShallowEntity entity) {
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			if (current == entity || current.getType() == EShallowEntityType.TYPE) {
				boolean suppressed = LanguageFeatureParser.JAVA.getAnnotations(current).stream()
						.filter(annotation -> LanguageFeatureParser.JAVA.isSpecificAnnotation(annotation,
								SUPPRESS_WARNINGS))
						.flatMap(annotation -> LanguageFeatureParser.JAVA.getAnnotationParameterTokens(annotation)
								.stream())
						.anyMatch(token -> token.getType() == ETokenType.STRING_LITERAL
								&& "\"unused\"".equals(token.getText()));
				if (suppressed) {
					return true;
				}
			}
		}
		return false;
	}
}
