package eu.galriro.check.framework.typetracker.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorBase;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Extracts type infos from ABAP structures
 */
public class AbapTypeInfoExtractor extends TypeInfoExtractorBase {

	/** Type name for structured data types (i.e. "begin of" declarations) */
	public static final String STRUCTURED_DATATYPE = "Structured Datatype";

	/** Subtypes for variable declarations */
	private final static Set<String> VARIABLE_DECLARATION_SUBTYPES = CollectionUtils
			.asHashSet("class-data", "constants", "data", "field-symbols", "parameters", "statics");

	private List<ShallowEntity> rootEntities;

	private ILogger logger;

	/**
	 * Constructor.
	 * 
	 * @param rootEntities list of root entities which is used to find the
	 *                     declaration belonging to a method. If this is null, no
	 *                     type infos are extracted for method declarations and
	 *                     method implementations.
	 */
	public AbapTypeInfoExtractor(List<ShallowEntity> rootEntities, ILogger logger) {
		this.rootEntities = rootEntities;
		this.logger = logger;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TypedVariable> extractFromStatement(ShallowEntity statementEntity) {
		// Each declaration statement yields exactly one variable; other subtypes fall back to the
		// base behaviour.
		if (VARIABLE_DECLARATION_SUBTYPES.contains(statementEntity.getSubtype())) {
			return Collections.singletonList(extractFromVariableDeclarationEntity(statementEntity));
		}
		return super.extractFromStatement(statementEntity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TypedVariable> extractFromAttribute(ShallowEntity attributeEntity) {
		if (VARIABLE_DECLARATION_SUBTYPES.contains(attributeEntity.getSubtype())) {
			return Collections.singletonList(extractFromVariableDeclarationEntity(attributeEntity));
		} else if (attributeEntity.getSubtype().equals("select-options")) {
			return extractFromSelectOptionsEntity(attributeEntity);
		}
		return super.extractFromAttribute(attributeEntity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TypedVariable> extractFromMethod(ShallowEntity entity) {
		switch (entity.getSubtype()) {
		case "form":
		case "function":
			// Forms and functions carry their parameters in their own start tokens. Methods must
			// first look up the matching declaration.
			return extractFromForm(entity, entity.ownStartTokens());
		case "method declaration":
		case "method implementation":
			return extractFromMethodImplementation(entity);
		default:
			return super.extractFromMethod(entity);
		}
	}

	/**
	 * Extracts method information for inferring the types of the parameters from the
	 * method declaration.
	 */
	private List<TypedVariable> extractFromMethodImplementation(ShallowEntity methodEntity) {
		// Without root entities no declaration can be found, so methods yield no type info, as the
		// constructor documents.
		if (rootEntities == null) {
			return CollectionUtils.emptyList();
		}

		List<IToken> declaration = LanguageFeatureParser.ABAP.getDeclarationForMethod(rootEntities, methodEntity);
		// An implementation with no declaration among the root entities yields an empty list
		// rather than failing.
		if (declaration == null) {
			return CollectionUtils.emptyList();
		}
		return extractFromForm(methodEntity, declaration);
	}

	/**
	 * Extracts form information for inferring the types of the parameters from the
	 * given declaration tokens.
	 */
	private List<TypedVariable> extractFromForm(ShallowEntity entity, List<IToken> formTokens) {
		// Drops the first two tokens so parameter parsing starts after them; for "form foo using
		// ..." this skips "form" and "foo". Fewer than two tokens makes subList throw.
		return LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(entity,
				formTokens.subList(2, formTokens.size()), logger);
	}

	/**
	 * Extracts data from variable declaration entity.
	 * <ul>
	 * <li>The first token is the subtype ("data", "constants", etc.)</li>
	 * <li>For "begin of" declarations, the token after "begin of" is the name of
	 * the structured variable.</li>
	 * <li>Otherwise the second token is the name of the variable, or the name is
	 * enclosed in "&lt;" and "&gt;".</li>
	 * <li>The type name is read from the tokens following the name.</li>
	 * </ul>
	 */
	private TypedVariable extractFromVariableDeclarationEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// Index 1 is checked because index 0 holds the declaration keyword. In "data begin of
		// name" the name is therefore at index 3.
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, 1, ETokenType.BEGIN, ETokenType.OF)) {
			String variableName = AbapCheckUtils.normalizeVariableName(tokens.get(3).getText());
			return new TypedVariable(variableName, STRUCTURED_DATATYPE, CollectionUtils.emptyList(), entity);
		}

		String variableName;
		int startOffsetOfType;
		// A field symbol such as "<fs>" arrives as three tokens LT, IDENTIFIER, GT at indexes 1 to
		// 3. They are joined back into "<fs>", so the type starts at index 4 instead of 2.
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, 1, ETokenType.LT, ETokenType.IDENTIFIER, ETokenType.GT)) {
			variableName = TokenStreamTextUtils.concatTokenTexts(tokens.subList(1, 4));
			startOffsetOfType = 4;
		} else {
			variableName = tokens.get(1).getText();
			startOffsetOfType = 2;
		}

		// Only the type name is used; the returned Integer is ignored.
		Pair<String, Integer> type = LanguageFeatureParser.ABAP.getNextTypeName(tokens, startOffsetOfType, logger);
		return new TypedVariable(AbapCheckUtils.normalizeVariableName(variableName), type.getFirst(),
				CollectionUtils.emptyList(), entity);
	}

	/**
	 * Extracts a {@link TypedVariable} from a variable declaration or variable
	 * declaration like entity. Simple structured datatypes (BEGIN OF) get the type
	 * {@link #STRUCTURED_DATATYPE}; for all other entities no type is determined.
	 */
	public static TypedVariable extractFromVariableDeclarationLikeEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, 1, ETokenType.BEGIN, ETokenType.OF)) {
			// Unlike the instance variant, the name is normalized only when the TypedVariable is
			// built, which gives the same result.
			String variableName = tokens.get(3).getText();
			return new TypedVariable(AbapCheckUtils.normalizeVariableName(variableName), STRUCTURED_DATATYPE,
					CollectionUtils.emptyList(), entity);
		}

		// Any other entity gets a null type, because no type parsing is attempted here.
		String variableName = tokens.get(1).getText();
		return new TypedVariable(AbapCheckUtils.normalizeVariableName(variableName), null,
				CollectionUtils.emptyList(), entity);
	}

	/**
	 * Extracts data from select-options statement. The first token after
	 * select-options is the name of the selection criteria.
	 */
	private static List<TypedVariable> extractFromSelectOptionsEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// The literal "select-options" is stored as the type, so every selection criterion shares
		// that type name.
		String variableName = AbapCheckUtils.normalizeVariableName(tokens.get(1).getText());
		return Collections
				.singletonList(new TypedVariable(variableName, "select-options", CollectionUtils.emptyList(), entity));
	}

}
