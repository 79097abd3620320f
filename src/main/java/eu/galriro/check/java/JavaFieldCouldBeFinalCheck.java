/*
 * Reports private, non-static, non-final fields of Java classes that could be declared final,
 * using hooks of the C-like field usage base check. selectFieldsToProcess picks the candidates.
 * selectEntitiesToProcess limits the search to statements and to methods other than constructors
 * and static initializers, where analyzeTokens looks for writes to each field.
 * filterFieldsWithFinding narrows the failed-analysis set to fields initialized at their
 * declaration before the base filtering. Fields with configured field annotations, or inside
 * classes with configured class annotations, are excluded through isFiltered.
 */
package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeFieldUsageCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.filter.JavaAnnotatedEntityFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check that reports private non-static fields in Java classes that could be made final.
 */
//@formatter:off
@Check(
        id = "cqse-java-field-could-be-final",
        languages = { ELanguage.JAVA },
        parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION }
)
//@formatter:on
public class JavaFieldCouldBeFinalCheck extends CLikeFieldUsageCheckBase {

	private static final String CHECK_OPTION_DESCRIPTION_FIELDS = "List of Java field annotations to exclude class fields from being reported as needing to be declared final";

	private static final String CHECK_OPTION_DESCRIPTION_CLASSES = "List of Java class annotations to exclude class fields from being reported as needing to be declared final";

	// Built in initialize from fieldAnnotations.
	private JavaAnnotatedEntityFilter annotatedFieldFilter;

	// Built in initialize from classAnnotations and applied to the field's parent entity.
	private JavaAnnotatedEntityFilter annotatedClassFilter;

	// The defaults are injection, mocking and Lombok annotation names, under which fields are
	// expected to be assigned from outside the declaration.
	@CheckOption(name = "Java annotations for non-final fields", description = CHECK_OPTION_DESCRIPTION_FIELDS)
	private Set<String> fieldAnnotations = CollectionUtils.asHashSet("Inject", "Autowired", "SpringBean", "EJB",
			"Mock", "Spy", "InjectMocks", "Builder.Default", "Setter");

	@CheckOption(name = "Java class annotations for non-final fields", description = CHECK_OPTION_DESCRIPTION_CLASSES)
	private Set<String> classAnnotations = CollectionUtils.asHashSet("Setter", "Data", "Value");

	/** Constructor */
	public JavaFieldCouldBeFinalCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();
		annotatedFieldFilter = new JavaAnnotatedEntityFilter();
		annotatedFieldFilter.addAnnotations(fieldAnnotations);

		annotatedClassFilter = new JavaAnnotatedEntityFilter();
		annotatedClassFilter.addAnnotations(classAnnotations);
	}

	// Returns a new set holding only the pairs whose field entity passes
	// isFieldInitializedAtDeclaration.
	private static Set<Pair<IToken, ShallowEntity>> filterFieldsWithAssignmentAtDeclaration(
			Set<Pair<IToken, ShallowEntity>> fields) {
		Set<Pair<IToken, ShallowEntity>> result = new HashSet<>();
		for (Pair<IToken, ShallowEntity> fieldTokenToParentEntity : fields) {
			ShallowEntity field = fieldTokenToParentEntity.getSecond();
			if (isFieldInitializedAtDeclaration(field)) {
				result.add(fieldTokenToParentEntity);
			}
		}
		return result;
	}

	/**
	 * Returns true if the provided field carries one of the configured field annotations or its parent carries one
	 * of the configured class annotations.
	 * 
	 * @param field
	 *            the field entity to be analyzed
	 * @return true if the field has to be excluded from the analysis, false otherwise
	 */
	@Override
	protected boolean isFiltered(ShallowEntity field) {
		// The class filter is checked on the enclosing entity, so for example one @Data on a class
		// exempts all of its fields.
		return annotatedFieldFilter.isFiltered(field) || annotatedClassFilter.isFiltered(field.getParent());
	}

	@Override
	protected String getFindingMessage(String fieldName) {
		return "Field `" + fieldName + "` could be made final";
	}

	@Override
	protected List<ShallowEntity> selectFieldsToProcess(UnmodifiableList<ShallowEntity> rootEntities) {
		// Only TYPE entities of subtype "class" are searched, so fields of other type subtypes are
		// never candidates.
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(rootEntities,
				Set.of(EShallowEntityType.TYPE), Set.of("class"));
		List<ShallowEntity> topAttributes = new ArrayList<>();

		for (ShallowEntity type : types) {
			// Keeps plain attributes that carry private and neither static nor final; for example,
			// private static int x and private final int y are both skipped.
			List<ShallowEntity> topLevelAttributesInType = CollectionUtils.filter(
					type.getChildrenOfType(EShallowEntityType.ATTRIBUTE),
					attribute -> "attribute".equals(attribute.getSubtype())
							&& TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.PRIVATE)
							&& !TokenStreamUtils.containsAny(attribute.ownStartTokens(), ETokenType.STATIC,
									ETokenType.FINAL));
			topAttributes.addAll(topLevelAttributesInType);
		}

		return topAttributes;
	}

	@Override
	protected List<ShallowEntity> selectEntitiesToProcess(ShallowEntity parent) {
		// && binds tighter than ||, so every statement is selected, and methods are selected
		// unless they are constructors or static initializers, where assigning a final field is
		// allowed.
		return ShallowEntityTraversalUtils.selectEntities(parent.getChildren(),
				nestedEntity -> nestedEntity.getType() == EShallowEntityType.STATEMENT
						|| nestedEntity.getType() == EShallowEntityType.METHOD
								&& !Set.of("constructor", "static initializer").contains(nestedEntity.getSubtype()));
	}

	@Override
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) throws CheckException {
		// Only add fields that are assigned at declaration to findings if we had to analyze all the usages before
		Set<Pair<IToken, ShallowEntity>> filteredFailedFieldTokenToParentEntity = failedAnalyzedFieldTokenToParentEntity;
		// Set equality holds when every unanalyzed field ended in the failed-analysis set.
		if (unanalyzedFieldTokenToParentEntity.equals(failedAnalyzedFieldTokenToParentEntity)) {
			// The later filter applies the same declaration-initialization test unconditionally,
			// so either way only fields with '=' in their declaration reach the base filtering.
			filteredFailedFieldTokenToParentEntity = filterFieldsWithAssignmentAtDeclaration(
					failedAnalyzedFieldTokenToParentEntity);
		}
		// Remove findings if there are no assignments at declaration
		filteredFailedFieldTokenToParentEntity = filterFieldsWithoutAssignmentAtDeclaration(
				filteredFailedFieldTokenToParentEntity);
		// Do the base filtering
		return super.filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, filteredFailedFieldTokenToParentEntity);
	}

	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed) {
		// Returns true as soon as the parser reports at least one write to fieldName in the
		// tokens, with isShadowed passed through unchanged.
		return !languageFeatureParser.getVariableWritesFromTokens(tokens, fieldName, true, isShadowed).isEmpty();
	}

	private static boolean isFieldInitializedAtDeclaration(ShallowEntity field) {
		// Requires an ATTRIBUTE entity with an '=' token among its own start tokens; for example,
		// private int x = 0; qualifies, but private int x; does not.
		boolean isField = field.getType() == EShallowEntityType.ATTRIBUTE;
		boolean containsEqualSign = TokenStreamUtils.contains(field.ownStartTokens(), ETokenType.EQ);
		return isField && containsEqualSign;
	}

	private static Set<Pair<IToken, ShallowEntity>> filterFieldsWithoutAssignmentAtDeclaration(
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {
		// Builds a new set and leaves the argument unchanged.
		return failedAnalyzedFieldTokenToParentEntity.stream().filter(
				tokenToParentEntity -> isFieldInitializedAtDeclaration(tokenToParentEntity.getSecond()))
				.collect(Collectors.toSet());
	}

}
