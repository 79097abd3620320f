package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.JavaLanguageUtils;
import eu.galriro.check.framework.util.LanguageUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Extracts the variables declared in Java: fields, parameters, local variables, and the variables of
 * <code>for</code> heads, <code>try</code> resources and <code>catch</code> clauses. Generic parameters are
 * left out of the type names.
 */
public class JavaTypeInfoExtractor extends TypeInfoExtractorBase {

	/** The Java utils. */
	private static final JavaLanguageUtils UTILS = LanguageUtils.JAVA;

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extractFromAttribute(ShallowEntity attributeEntity) {
		if (!"attribute".equals(attributeEntity.getSubtype())) {
			return CollectionUtils.emptyList();
		}
		return extractFromDeclaration(attributeEntity.ownStartTokens(), attributeEntity);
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
			List<IToken> variableTokens = UTILS.getVariableTokensFromForLikeTokens(tokens, ETokenType.SEMICOLON);
			if (variableTokens.isEmpty()) {
				variableTokens = UTILS.getVariableTokensFromForLikeTokens(tokens, ETokenType.COLON);
			}
			return extractFromDeclarationIfAny(variableTokens, statementEntity);
		case "try":
			List<TypedVariable> resources = new ArrayList<>();
			for (List<IToken> resourceTokens : TokenStreamUtils.split(
					UTILS.getVariableTokensFromForLikeTokens(tokens, ETokenType.RPAREN), ETokenType.SEMICOLON)) {
				resources.addAll(extractFromDeclarationIfAny(resourceTokens, statementEntity));
			}
			return resources;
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
