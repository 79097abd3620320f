package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Tracks the types of variables through the scopes of one language's shallow entities: at an entity the
 * fields of the enclosing types, the parameters of the enclosing methods and the local variables declared
 * before it in the enclosing blocks are visible.
 */
public class TypeTracker {

	/** Statement subtypes whose variables are only visible in the statement's own body. */
	private static final Set<String> SCOPED_STATEMENT_SUBTYPES = Set.of("for", "foreach", "try", "catch", "using",
			"if", "else if", "while", "switch");

	/** The language of the tracked code. */
	private final ELanguage language;

	/** Constructor. */
	public TypeTracker(ELanguage language) {
		this.language = language;
	}

	/** Creates the type resolution of a file's top-level entities. */
	public ITypeResolution createTypeResolution(List<ShallowEntity> rootEntities, ILogger logger) {
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, rootEntities, logger);
		return entity -> new ScopedTypeLookup(collectVisibleVariables(entity, rootEntities, extractor));
	}

	/** Returns the variables visible at the entity, inner declarations overriding outer ones. */
	private static Map<String, TypedVariable> collectVisibleVariables(ShallowEntity entity,
			List<ShallowEntity> rootEntities, ITypeInfoExtractor extractor) {
		List<ShallowEntity> path = new ArrayList<>();
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			path.add(current);
		}
		Collections.reverse(path);

		Map<String, TypedVariable> variables = new HashMap<>();
		for (ShallowEntity node : path) {
			ShallowEntity parent = node.getParent();
			List<ShallowEntity> siblings = rootEntities;
			if (parent != null) {
				siblings = parent.getChildren();
			}
			boolean inType = parent != null && parent.getType() == EShallowEntityType.TYPE;
			for (ShallowEntity sibling : siblings) {
				if (inType) {
					if (sibling.getType() == EShallowEntityType.ATTRIBUTE) {
						addAll(variables, extractor.extract(sibling));
					}
					continue;
				}
				if (sibling == node) {
					break;
				}
				if (!SCOPED_STATEMENT_SUBTYPES.contains(sibling.getSubtype())) {
					addAll(variables, extractor.extract(sibling));
				}
			}
			addAll(variables, extractor.extract(node));
		}
		return variables;
	}

	/** Adds the variables by their names. */
	private static void addAll(Map<String, TypedVariable> variables, List<TypedVariable> newVariables) {
		for (TypedVariable variable : newVariables) {
			variables.put(variable.getVariableName(), variable);
		}
	}
}
