package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CsLanguageUtils;
import eu.galriro.check.framework.util.LanguageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Extracts the variables declared in C#: fields, properties, events, parameters, local variables, and the
 * variables of <code>for</code>, <code>foreach</code> and <code>using</code> heads and <code>catch</code>
 * clauses. Generic parameters are left out of the type names.
 */
public class CsTypeInfoExtractor extends TypeInfoExtractorBase {

	/** The C# utils. */
	private static final CsLanguageUtils UTILS = LanguageUtils.CS;

	/** The attribute subtypes (of the C# shallow parser) that declare variables. */
	private static final Set<String> VARIABLE_ATTRIBUTE_SUBTYPES = Set.of("attribute", "property");

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extractFromAttribute(ShallowEntity attributeEntity) {
		if (!VARIABLE_ATTRIBUTE_SUBTYPES.contains(attributeEntity.getSubtype())) {
			return CollectionUtils.emptyList();
		}
		List<IToken> tokens = attributeEntity.ownStartTokens();
		int bodyIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LBRACE, ETokenType.DOUBLE_ARROW);
		if (bodyIndex != -1) {
			tokens = tokens.subList(0, bodyIndex);
		}
		return extractFromDeclaration(tokens, attributeEntity);
	}

	/** {@inheritDoc} Lambda parameters without a type are left out. */
	@Override
	public List<TypedVariable> extractFromMethod(ShallowEntity entity) {
		List<TypedVariable> parameters = new ArrayList<>();
		for (List<IToken> parameterTokens : UTILS.getParameterTokens(entity)) {
			if (UTILS.isVariableDeclaration(parameterTokens)) {
				parameters.addAll(extractFromDeclaration(parameterTokens, entity));
			}
		}
		return parameters;
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extractFromStatement(ShallowEntity statementEntity) {
		List<IToken> tokens = statementEntity.ownStartTokens();
		switch (statementEntity.getSubtype()) {
		case "local variable":
			return extractFromDeclaration(tokens, statementEntity);
		case "for":
			return extractFromDeclarationIfAny(UTILS.getVariableTokensFromForLikeTokens(tokens, ETokenType.SEMICOLON),
					statementEntity);
		case "foreach":
			return extractFromDeclarationIfAny(UTILS.getVariableTokensFromForLikeTokens(tokens, ETokenType.IN),
					statementEntity);
		case "using":
			return extractFromDeclarationIfAny(UTILS.getVariableTokensFromForLikeTokens(tokens, ETokenType.RPAREN),
					statementEntity);
		case "catch":
			IToken name = UTILS.getVariableNameFromCatchTokens(tokens);
			if (name == null) {
				return CollectionUtils.emptyList();
			}
			return List.of(new TypedVariable(name.getText(), UTILS.getTypeNameFromCatchTokens(tokens),
					CollectionUtils.emptyList(), statementEntity));
		default:
			return CollectionUtils.emptyList();
		}
	}

	/** Returns the variables of the tokens if they declare any. */
	private static List<TypedVariable> extractFromDeclarationIfAny(List<IToken> tokens, ShallowEntity entity) {
		if (!UTILS.isVariableDeclaration(tokens)) {
			return CollectionUtils.emptyList();
		}
		return extractFromDeclaration(tokens, entity);
	}

	/** Returns the variables of a declaration, all with its modifiers and type. */
	private static List<TypedVariable> extractFromDeclaration(List<IToken> tokens, ShallowEntity entity) {
		Pair<List<String>, String> modifiersAndType = UTILS.getModifiersAndTypeFromTokens(tokens);
		List<TypedVariable> variables = new ArrayList<>();
		for (IToken name : UTILS.getVariableNamesFromTokens(tokens)) {
			variables.add(new TypedVariable(name.getText(), modifiersAndType.getSecond(), modifiersAndType.getFirst(),
					entity));
		}
		return variables;
	}
}
