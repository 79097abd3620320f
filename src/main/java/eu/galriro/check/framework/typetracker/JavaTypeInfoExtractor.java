/*
 * Maps a Java shallow entity to the variables it declares. The base class routes statements and
 * attributes here and keeps method parameters to itself. Each case below cuts the entity's own
 * start tokens down to the declaring part, and the shared declaration helpers then read modifiers,
 * type and names from it.
 */
package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts the variables declared in Java: fields, parameters, local variables, and the variables of
 * <code>for</code> heads, <code>try</code> resources and <code>catch</code> clauses. Generic parameters are
 * left out of the type names.
 */
public class JavaTypeInfoExtractor extends CLikeTypeInfoExtractorBase {

	/** Constructor. */
	public JavaTypeInfoExtractor() {
		super(LanguageUtils.JAVA);
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extractFromAttribute(ShallowEntity attributeEntity) {
		if (!"attribute".equals(attributeEntity.getSubtype())) {
			return CollectionUtils.emptyList();
		}
		return extractFromDeclaration(attributeEntity.ownStartTokens(), attributeEntity);
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extractFromStatement(ShallowEntity statementEntity) {
		List<IToken> tokens = statementEntity.ownStartTokens();
		switch (statementEntity.getSubtype()) {
		case "local variable":
			return extractFromDeclaration(tokens, statementEntity);
		case "for":
			// First takes the part up to a semicolon, as in for (int i = 0; ...); if that is
			// empty, it takes the part up to a colon, as in for (String s : list).
			List<IToken> variableTokens = utils.getVariableTokensFromForLikeTokens(tokens, ETokenType.SEMICOLON);
			if (variableTokens.isEmpty()) {
				variableTokens = utils.getVariableTokensFromForLikeTokens(tokens, ETokenType.COLON);
			}
			return extractFromDeclarationIfAny(variableTokens, statementEntity);
		case "try":
			List<TypedVariable> resources = new ArrayList<>();
			// The resource part up to the closing parenthesis is split at semicolons, so each
			// resource of try (A a = ...; B b = ...) is read on its own; parts that are not
			// declarations add nothing.
			for (List<IToken> resourceTokens : TokenStreamUtils.split(
					utils.getVariableTokensFromForLikeTokens(tokens, ETokenType.RPAREN), ETokenType.SEMICOLON)) {
				resources.addAll(extractFromDeclarationIfAny(resourceTokens, statementEntity));
			}
			return resources;
		case "catch":
			return extractFromCatch(tokens, statementEntity);
		default:
			return CollectionUtils.emptyList();
		}
	}
}
