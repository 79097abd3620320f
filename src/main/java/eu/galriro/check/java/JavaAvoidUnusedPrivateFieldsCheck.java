/*
 * Reports private fields of Java top-level types that are never used, by supplying the
 * Java-specific hooks of the C-like base check. initialize builds a filter from the configurable
 * annotation names. execute builds a Lombok filter from the current file's filtered syntax tree
 * and clears it once the base run ends, so isFiltered must only be reached from inside execute.
 * selectFieldsToProcess picks the candidate fields and selectEntitiesToProcess picks where usages
 * are looked for. filterFieldsWithFinding then drops fields that JUnit field sources refer to,
 * either explicitly in annotations or through the naming convention.
 */
package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateFieldsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.filter.JavaAnnotatedEntityFilter;
import eu.galriro.check.framework.util.filter.JavaLombokUnusedEntityFilter;
import eu.galriro.check.framework.util.filter.JavaSuppressWarningsUnusedEntityFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check that reports private fields in Java that have no usage.
 */
//@formatter:off
@Check(
		id = "cqse-java-avoid-unused-private-fields",
		languages = { ELanguage.JAVA },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION }
)
//@formatter:on
public class JavaAvoidUnusedPrivateFieldsCheck extends CLikeAvoidUnusedPrivateFieldsCheckBase {

	// Annotation names that exempt a field from findings; initialize copies them into
	// annotatedFieldFilter.
	@CheckOption(name = CHECK_OPTION_NAME, description = CHECK_OPTION_DESCRIPTION)
	private Set<String> annotations = CollectionUtils.asHashSet("ASolmeRioFieldParameter", "ASolmeRioParameterObject",
			"CheckOption", "JsonProperty");

	private static final String CHECK_OPTION_NAME = "Java annotations for unused private fields";

	private static final String CHECK_OPTION_DESCRIPTION = "List of Java annotations to exclude class fields from being reported as unused.";

	// Per-file filter, non-null only while execute runs, because it is built from that file's
	// syntax tree.
	private JavaLombokUnusedEntityFilter lombokUnusedEntityFilter;

	// Built once in initialize and shared by every file this check instance processes.
	private JavaAnnotatedEntityFilter annotatedFieldFilter;

	/** Constructor */
	public JavaAvoidUnusedPrivateFieldsCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();
		annotatedFieldFilter = new JavaAnnotatedEntityFilter();
		annotatedFieldFilter.addAnnotations(annotations);
	}

	@Override
	public void execute() throws CheckException {
		// The Lombok filter reads the FILTERED code view, so its entities match the fields that
		// the base run later passes to isFiltered.
		List<ShallowEntity> fileAST = context.getAbstractSyntaxTree(ECodeViewOption.FILTERED);
		lombokUnusedEntityFilter = new JavaLombokUnusedEntityFilter(fileAST);
		try {
			super.execute();
		} finally {
			// Cleared in finally so that no later call can see the previous file's tree, even when
			// the base run throws.
			lombokUnusedEntityFilter = null;
		}
	}

	/**
	 * Returns true if the provided field suppresses unused warnings, is covered by Lombok annotations or carries one
	 * of the configured annotations.
	 *
	 * @param field the field entity to be analyzed
	 * @return true if the field has to be excluded from the analysis, false otherwise
	 */
	@Override
	protected boolean isFiltered(ShallowEntity field) {
		// All three filters are evaluated, and the field is excluded if any one of them matches.
		boolean containsSuppressAnnotations = JavaSuppressWarningsUnusedEntityFilter.isFiltered(field);
		boolean containsLombokAnnotations = lombokUnusedEntityFilter.isFiltered(field);
		boolean containsCustomAnnotations = annotatedFieldFilter.isFiltered(field);
		return containsSuppressAnnotations || containsLombokAnnotations || containsCustomAnnotations;
	}

	/**
	 * Returns candidates for findings for private fields that have been analyzed, leaving out fields that are
	 * referenced as JUnit field sources, either explicitly or by naming convention.
	 */
	@Override
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity)
			throws CheckException {
		// Optimization: no fields, or no fields left after filtering out
		// unanalyzed fields.
		if (failedAnalyzedFieldTokenToParentEntity.isEmpty()) {
			// Returns the empty input itself, which skips the whole-file scan for explicit
			// references.
			return failedAnalyzedFieldTokenToParentEntity;
		}
		// References in relevant annotations: cheap per-file filter used to
		// test for each field whether it is referenced by an
		// annotation.
		Set<String> explicitReferences = getExplicitFieldSourceReferences(
				context.getAbstractSyntaxTree(CODE_VIEW_OPTION));

		// Cache keyed by the field's parent type, so each type's methods are scanned once however
		// many of its fields are checked.
		Map<ShallowEntity, Set<String>> namingConventionReferencesByType = new HashMap<>();
		// A field is kept as a finding only if neither test matches; for example, a field "cases"
		// is dropped when any annotation in the file names "cases", or when a method "cases" in
		// the same type uses the naming convention.
		return failedAnalyzedFieldTokenToParentEntity.stream().filter(fieldTokenWithDeclaration -> {
			String fieldName = fieldTokenWithDeclaration.getFirst().getText();

			if (explicitReferences.contains(fieldName)) {
				return false;
			}

			// Is it referenced by a field source method via naming
			// convention?
			ShallowEntity type = fieldTokenWithDeclaration.getSecond().getParent();
			// Matches by plain name only: a field counts as referenced when a method of the same
			// name in its own type uses the convention.
			return !namingConventionReferencesByType
					.computeIfAbsent(type, JavaAvoidUnusedPrivateFieldsCheck::getNamingConventionReferences)
					.contains(fieldName);
		}).collect(Collectors.toSet());
	}

	// Gathers names from every type and method in the file, so a reference anywhere in the file
	// exempts equally named fields in all its types.
	private static Set<String> getExplicitFieldSourceReferences(List<ShallowEntity> rootEntities) {
		Set<String> fieldNames = new HashSet<>();
		for (ShallowEntity typeOrMethod : ShallowEntityTraversalUtils
				.listEntitiesOfTypes(rootEntities, EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD))) {
			fieldNames.addAll(JUnitArgumentSourceUtils.getExplicitFieldSourceReferences(typeOrMethod));
		}
		return fieldNames;
	}

	// Only direct method children of the type are inspected; methods of nested types are not.
	private static Set<String> getNamingConventionReferences(ShallowEntity type) {
		Set<String> fieldNames = new HashSet<>();

		for (ShallowEntity method : type.getChildrenOfType(EShallowEntityType.METHOD)) {
			if (JUnitArgumentSourceUtils.usesFieldSourceNamingConvention(method)) {
				fieldNames.add(method.getName());
			}
		}
		return fieldNames;
	}

	@Override
	protected List<ShallowEntity> selectFieldsToProcess(UnmodifiableList<ShallowEntity> rootEntities) {
		// Non-recursive, so only fields declared directly in top-level types become candidates,
		// not fields of nested types.
		List<ShallowEntity> topLevelTypes = ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(rootEntities,
				EShallowEntityType.TYPE);
		List<ShallowEntity> topAttributes = new ArrayList<>();

		for (ShallowEntity type : topLevelTypes) {
			for (ShallowEntity topLevelAttribute : type.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				// The serialVersionUID exemption needs static, final and long together; for
				// example, a private int serialVersionUID is still checked.
				if ("attribute".equals(topLevelAttribute.getSubtype())
						// Ignore all non-private
						&& TokenStreamUtils.contains(topLevelAttribute.ownStartTokens(), ETokenType.PRIVATE)
						// Ignore serialVersionUID as this is often kept
						// unused
						&& (!"serialVersionUID".equals(topLevelAttribute.getName())
								|| !TokenStreamUtils.containsAll(topLevelAttribute.ownStartTokens(), ETokenType.STATIC,
										ETokenType.FINAL, ETokenType.LONG))) {
					topAttributes.add(topLevelAttribute);
				}
			}
		}

		return topAttributes;
	}

	@Override
	protected List<ShallowEntity> selectEntitiesToProcess(ShallowEntity parent) {
		// Usages are searched in attributes, statements, methods and meta entities under the
		// parent's children.
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(parent.getChildren(),
				Set.of(EShallowEntityType.ATTRIBUTE, EShallowEntityType.STATEMENT, EShallowEntityType.METHOD,
						EShallowEntityType.META));
		// Anonymous classes and records reached from the parent itself are added, so usages inside
		// them also count.
		selectedEntities.addAll(ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(List.of(parent),
				Set.of(EShallowEntityType.TYPE), Set.of("anonymous class", "record")));
		return selectedEntities;
	}
}
