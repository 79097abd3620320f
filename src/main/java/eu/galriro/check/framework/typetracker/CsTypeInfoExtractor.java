package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts the variables declared in C#: fields, properties, events, parameters, local variables, and the
 * variables of <code>for</code>, <code>foreach</code> and <code>using</code> heads and <code>catch</code>
 * clauses. Generic parameters are left out of the type names.
 */
public class CsTypeInfoExtractor extends CLikeTypeInfoExtractorBase {

	/** The attribute subtypes (of the C# shallow parser) that declare variables. */
	private static final Set<String> VARIABLE_ATTRIBUTE_SUBTYPES = Set.of("attribute", "property");

	/** Constructor. */
	public CsTypeInfoExtractor() {
		super(LanguageUtils.CS);
	}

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

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extractFromStatement(ShallowEntity statementEntity) {
		List<IToken> tokens = statementEntity.ownStartTokens();
		switch (statementEntity.getSubtype()) {
		case "local variable":
			return extractFromDeclaration(tokens, statementEntity);
		case "for":
			return extractFromDeclarationIfAny(utils.getVariableTokensFromForLikeTokens(tokens, ETokenType.SEMICOLON),
					statementEntity);
		case "foreach":
			return extractFromDeclarationIfAny(utils.getVariableTokensFromForLikeTokens(tokens, ETokenType.IN),
					statementEntity);
		case "using":
			return extractFromDeclarationIfAny(utils.getVariableTokensFromForLikeTokens(tokens, ETokenType.RPAREN),
					statementEntity);
		case "catch":
			return extractFromCatch(tokens, statementEntity);
		default:
			return CollectionUtils.emptyList();
		}
	}
}
