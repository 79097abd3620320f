package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Superclass for checks which search and report unused member variables declared in a C-like type hierarchy. For each
 * unused member, a finding will be generated at its declaration site.
 */
public abstract class CLikeFieldUsageCheckBase extends CheckImplementationBase {

	/** The {@link CLikeLanguageFeatureParserBase} used while checking the input source code. */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** The {@link ECodeViewOption} used while checking the input source code. */
	protected static final ECodeViewOption CODE_VIEW_OPTION = ECodeViewOption.UNFILTERED_PREPROCESSED;

	/**
	 * Constructor.
	 *
	 * @param languageFeatureParser
	 *            the language feature parser to be used to determine fields used within body content
	 */
	protected CLikeFieldUsageCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		CCSMAssert.isNotNull(languageFeatureParser);
		this.languageFeatureParser = languageFeatureParser;
	}

	/** execute this check and create findings for unused fields. */
	@Override
	public void execute() throws CheckException {

		ListMap<ShallowEntity, ShallowEntity> declarationsByTypes = getDeclarationsByTypes();

		for (Map.Entry<ShallowEntity, List<ShallowEntity>> typeDeclaration : declarationsByTypes) {

			List<ShallowEntity> entitiesToAnalyze = selectEntitiesToProcess(typeDeclaration.getKey());
			ShallowEntity parent = typeDeclaration.getKey().getParent();

			// Add statements of the surrounding type that access an object, if the declaring type is nested in a type
			if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
				// For a nested type, fields may be used from the enclosing type through object
				// access such as "inner.field = 1;". Only statements of the outer type that start
				// with such an access are added.
				List<ShallowEntity> additionalAnalysisCandidates = selectEntitiesToProcess(parent);

				// The list returned by selectEntitiesToProcess is extended here, so
				// implementations must return a mutable list.
				entitiesToAnalyze.addAll(getStatementsWithObjectAccess(additionalAnalysisCandidates));
			}

			for (Pair<IToken, ShallowEntity> fieldWithFinding : determineFieldsWithFinding(entitiesToAnalyze,
					getFieldTokensWithDeclaringEntities(typeDeclaration.getValue()))) {

				IToken token = fieldWithFinding.getFirst();
				// The finding marks the field name token, with offsets in the
				// UNFILTERED_PREPROCESSED text view.
				buildFinding(getFindingMessage(token.getText()),
						buildLocation().betweenOffsets(token.getOffset(), token.getEndOffset(),
								CODE_VIEW_OPTION.textView)).createAndStore();
			}
		}
	}

	/** Selects fields that should be processed, for example do not process constants. */
	protected abstract List<ShallowEntity> selectFieldsToProcess(UnmodifiableList<ShallowEntity> entities);

	/** Selects entities that should be processed, for example just methods or constructors. */
	protected abstract List<ShallowEntity> selectEntitiesToProcess(ShallowEntity entity);

	/** Return finding message. */
	protected abstract String getFindingMessage(String fieldName);

	/** Analyze the tokens and checks if the field is used. */
	protected abstract boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed);

	/**
	 * Returns a {@link ListMap} where the {@link ShallowEntity} is the type key and the ShallowEntity in the list are
	 * declared fields within that type.
	 */
	private ListMap<ShallowEntity, ShallowEntity> getDeclarationsByTypes() throws CheckException {
		ListMap<ShallowEntity, ShallowEntity> declarationsByType = new ListMap<>();
		List<ShallowEntity> fieldDeclarations = selectFieldsToProcess(context.getAbstractSyntaxTree(CODE_VIEW_OPTION));

		fieldDeclarations.forEach(declaration -> {

			if (isFiltered(declaration)) {
				return;
			}

			declarationsByType.add(declaration.getParent(), declaration);
		});

		return declarationsByType;
	}

	/**
	 * Returns a {@link Set} of {@link Pair}'s consisting of {@link IToken} and {@link ShallowEntity}. The {@link IToken}
	 * is the field that is analyzed and the {@link ShallowEntity} is the declaring member entity.
	 */
	private Set<Pair<IToken, ShallowEntity>> getFieldTokensWithDeclaringEntities(List<ShallowEntity> entities) {

		// One declaration can introduce several names, for example "int a, b;". Each name becomes
		// its own pair that shares the same declaring entity.
		return entities.stream().flatMap(declaration -> languageFeatureParser
				.getVariableNamesFromTokens(declaration.ownStartTokens()).stream()
				.map(fieldToken -> new Pair<>(fieldToken, declaration))).collect(Collectors.toSet());
	}

	/** Analyze the AST starting from the entities and check, if for each field there is a usage prove. */
	private Set<Pair<IToken, ShallowEntity>> determineFieldsWithFinding(List<ShallowEntity> entitiesToAnalyze,
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity) throws CheckException {
		// Copied so that the original set is still available to filterFieldsWithFinding, which
		// receives both sets.
		Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity = new HashSet<>(
				unanalyzedFieldTokenToParentEntity);
		ITypeResolution typeResolution = context.getTypeResolution(CODE_VIEW_OPTION);

		for (ShallowEntity entityToAnalyze : entitiesToAnalyze) {
			ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(entityToAnalyze);

			Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = determineFieldsWithAnalyzeSuccess(
					failedAnalyzedFieldTokenToParentEntity, entityToAnalyze, typeLookup);

			if (!fieldsWithAnalyzeSuccess.isEmpty()) {
				// A new set is assigned instead of changing the current one, which
				// determineFieldsWithAnalyzeSuccess has only just iterated.
				failedAnalyzedFieldTokenToParentEntity = CollectionUtils
						.subtract(failedAnalyzedFieldTokenToParentEntity, fieldsWithAnalyzeSuccess);
			}

			// Stop if there aren't any fields left because there is a usage proof for each field
			if (failedAnalyzedFieldTokenToParentEntity.isEmpty()) {
				// Once every field has a usage proof, the remaining entities cannot change the
				// result.
				break;
			}
		}

		// Subclasses may narrow the result further; the default returns the failed set unchanged.
		return filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, failedAnalyzedFieldTokenToParentEntity);
	}

	/** Filters the fields with failed analysis further. */
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) throws CheckException {
		return failedAnalyzedFieldTokenToParentEntity;
	}

	/**
	 * Returns a set of {@link Pair} of field and declaring {@link ShallowEntity} that was successfully analyzed (usage
	 * was found).
	 */
	private Set<Pair<IToken, ShallowEntity>> determineFieldsWithAnalyzeSuccess(
			Set<Pair<IToken, ShallowEntity>> fieldsToCheck, ShallowEntity currentEntity, ScopedTypeLookup typeLookup) {

		Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = new HashSet<>();
		List<UnmodifiableList<IToken>> ownTokens = currentEntity.ownTokens();
		EShallowEntityType currentEntityType = currentEntity.getType();

		for (Pair<IToken, ShallowEntity> fieldWithNameToken : fieldsToCheck) {

			IToken fieldToken = fieldWithNameToken.getFirst();
			ShallowEntity field = fieldWithNameToken.getSecond();

			// Do not analyze the field itself
			if (field == currentEntity) {
				// Without this skip, the name token in the field's own declaration would count as
				// a usage.
				continue;
			}

			String fieldName = fieldToken.getText();
			// Shadowing depends on the scope of the entity being analyzed, so it is computed per
			// entity and left to analyzeTokens to interpret.
			boolean isShadowed = typeLookup.isShadowingVariable(fieldName, field);

			// A hit in any one token list marks the field as used; adding it again for a later
			// list has no effect on the set.
			for (List<IToken> ownToken : ownTokens) {

				boolean foundInTokens = analyzeTokens(ownToken, fieldName, currentEntityType, isShadowed);

				if (foundInTokens) {
					fieldsWithAnalyzeSuccess.add(fieldWithNameToken);
				}
			}
		}

		return fieldsWithAnalyzeSuccess;
	}

	/**
	 * Determines if the field should be omitted. Overwrite if needed
	 */
	protected boolean isFiltered(ShallowEntity field) {
		return false;
	}

	/** Selects the statements whose second token is a dot, i.e. which access an object. */
	private static List<ShallowEntity> getStatementsWithObjectAccess(List<ShallowEntity> entities) {
		return entities.stream().filter(entity -> {
			boolean isStatement = entity.getType() == EShallowEntityType.STATEMENT;
			// The size check guards get(1). "obj.x = 1;" qualifies because its second token is a
			// dot.
			boolean accessesObject = entity.ownStartTokens().size() > 1
					&& entity.ownStartTokens().get(1).getType() == ETokenType.DOT;

			return isStatement && accessesObject;
		}).collect(Collectors.toList());
	}

}
