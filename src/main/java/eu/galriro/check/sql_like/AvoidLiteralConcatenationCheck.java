/*
 * Flags string literals concatenated at runtime in PL/SQL and ESQL code. execute gathers all
 * statement and attribute entities from the shallow syntax tree and hands each one to
 * processEntity. That method matches one combined token pattern against the entity's own start
 * tokens and collects the token tagged by the pattern's group. It then stores one finding per
 * distinct token, located at that token.
 */
package eu.galriro.check.sql_like;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Avoid concatenation of string literals at runtime in
 * PL/SQL-like languages.
 */
@Check(id = "cqse-runtime-literal-concatenation", languages = { ELanguage.PLSQL ,ELanguage.ESQL}, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidLiteralConcatenationCheck extends CheckImplementationBase {
	// Index of the pattern group that tags the token to report: the concatenation operator, or the
	// CONCAT name in the function alternatives.
	private static final int OPERATOR_MATCH_GROUP = 0;

	/** Case-insensitive regex for the CONCAT function name. */
	private static final String CONCAT_REGEX = "(?i)concat";

	// Only the CONCATENATION token is used, as `+` is arithmetic addition in these languages.
	private static final UnmodifiableSet<ETokenType> CONCATENATION_OPERATORS = CollectionUtils
			.asUnmodifiable(Set.of(ETokenType.CONCATENATION));

	// Four alternatives: a literal followed by the operator, the operator followed by a literal,
	// CONCAT( directly followed by a literal, and CONCAT( with a literal right after the first
	// comma. Each alternative tags exactly one token with OPERATOR_MATCH_GROUP.
	private static final TokenPattern LITERAL_CONCATENATION_PATTERN = new TokenPattern()

			// Example: "str recursively"||var||'end'
			.alternative(new TokenPattern()
		
					.sequence(ETokenType.STRING_LITERAL)

					.sequence(CONCATENATION_OPERATORS)

					.group(OPERATOR_MATCH_GROUP),

					// Example: "concatenation shall be "||var||'f'
					new TokenPattern()
							.sequence(CONCATENATION_OPERATORS)

							.group(OPERATOR_MATCH_GROUP)

							.sequence(ETokenType.STRING_LITERAL),

					// Example: CONCAT('str recursively'||var||'end')
					new TokenPattern()

							.regex(CONCAT_REGEX).group(OPERATOR_MATCH_GROUP)

							.sequence(ETokenType.LPAREN)

							.sequence(ETokenType.STRING_LITERAL),

					// Example: CONCAT('str recursively',var,'end')
					new TokenPattern()

							.regex(CONCAT_REGEX).group(OPERATOR_MATCH_GROUP)

							.sequence(ETokenType.LPAREN)

							.skipTo(ETokenType.COMMA)

							.sequence(ETokenType.STRING_LITERAL));

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> abstractSyntaxTree = context.getAbstractSyntaxTree(getCodeViewOption());

		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(abstractSyntaxTree,
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));

		for (ShallowEntity selectedEntity : selectedEntities) {
			// Both cases do the same work; only these two types can appear because the list was
			// built from them.
			switch (selectedEntity.getType()) {
			case STATEMENT:
				processEntity(selectedEntity);
				break;
			case ATTRIBUTE:
				processEntity(selectedEntity);
				break;
			}
		}
	}

	private void processEntity(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		Set<IToken> operatorTokens = getConcatenationOperatorsWithLiterals(tokens);

		createFindingsForOperators(operatorTokens);
	}

	private Set<IToken> getConcatenationOperatorsWithLiterals(UnmodifiableList<IToken> tokens) {
		// All matches in the token list are found, so one entity can yield several findings.
		List<TokenPatternMatch> matches = LITERAL_CONCATENATION_PATTERN.findAll(tokens);

		// Returns early with an empty set so entities without matches create no findings.
		if (matches.isEmpty()) {
			return Collections.emptySet();
		}

		// A set removes duplicates: in 'a' || 'b' the same operator matches both the
		// literal-before and literal-after alternatives but must produce only one finding.
		Set<IToken> operatorTokens = new HashSet<>();
		for (TokenPatternMatch match : matches) {
			// The group covers a single token in every alternative, so its first element is the
			// reported operator or CONCAT name.
			operatorTokens.add(match.groupTokens(OPERATOR_MATCH_GROUP).get(0));
		}
		return operatorTokens;
	}

	private void createFindingsForOperators(Set<IToken> operatorTokens) {
		for (IToken operatorToken : operatorTokens) {
			// The message quotes the token text as written in the source, e.g. || or CONCAT in
			// whatever case was used.
			buildFinding("Avoid concatenation of literals using `" + operatorToken.getText() + "` " + " at runtime.",
					buildLocation().forToken(operatorToken)).createAndStore();
		}
	}

}
