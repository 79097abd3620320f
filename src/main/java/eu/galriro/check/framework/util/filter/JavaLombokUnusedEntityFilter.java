package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filters Java fields that Lombok makes used: fields with a generated accessor (<code>@Getter</code>,
 * <code>@Setter</code>, …) and the fields of a class with such an annotation (as <code>@Data</code>). Simple
 * annotation names count only if the file imports them from Lombok.
 */
public class JavaLombokUnusedEntityFilter {

	/** The package of the Lombok annotations. */
	private static final String LOMBOK_PACKAGE = "lombok.";

	/** Lombok annotations that use a field they annotate. */
	private static final Set<String> FIELD_ANNOTATIONS = Set.of("Getter", "Setter", "With", "Delegate");

	/** Lombok annotations that use all fields of the class they annotate. */
	private static final Set<String> CLASS_ANNOTATIONS = Set.of("Getter", "Setter", "Data", "Value", "Builder",
			"ToString", "EqualsAndHashCode", "With");

	/** The names under which Lombok's annotations are written in the file. */
	private final Set<String> lombokAnnotationNames = new HashSet<>();

	/** Constructor, for the top-level entities of the file. */
	public JavaLombokUnusedEntityFilter(List<ShallowEntity> fileAST) {
		boolean importsAll = false;
		for (ShallowEntity entity : fileAST) {
			if (LanguageFeatureParser.JAVA.isImport(entity)) {
				String importName = LanguageFeatureParser.JAVA.getImportName(entity);
				importsAll |= (LOMBOK_PACKAGE + "*").equals(importName);
				if (importName.startsWith(LOMBOK_PACKAGE)) {
					lombokAnnotationNames.add(importName.substring(LOMBOK_PACKAGE.length()));
				}
			}
		}
		for (String annotation : CLASS_ANNOTATIONS) {
			lombokAnnotationNames.add(LOMBOK_PACKAGE + annotation);
			if (importsAll) {
				lombokAnnotationNames.add(annotation);
			}
		}
		for (String annotation : FIELD_ANNOTATIONS) {
			lombokAnnotationNames.add(LOMBOK_PACKAGE + annotation);
			if (importsAll) {
				lombokAnnotationNames.add(annotation);
			}
		}
	}

	/** Returns whether Lombok makes the field used. */
	public boolean isFiltered(ShallowEntity field) {
		if (hasLombokAnnotation(field, FIELD_ANNOTATIONS)) {
			return true;
		}
		ShallowEntity type = field.getParent();
		return type != null && type.getType() == EShallowEntityType.TYPE && hasLombokAnnotation(type, CLASS_ANNOTATIONS);
	}

	/** Returns whether the entity carries one of the given Lombok annotations. */
	private boolean hasLombokAnnotation(ShallowEntity entity, Set<String> annotations) {
		return LanguageFeatureParser.JAVA.getAnnotations(entity).stream().map(ShallowEntity::getName)
				.anyMatch(name -> lombokAnnotationNames.contains(name)
						&& annotations.contains(name.substring(name.lastIndexOf('.') + 1)));
	}
}
