package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Reports comparisons of a boolean literal with `==` or `!=`, on either side, for example `x ==
 * true` or `false != y`.
 */
@Check(id = "cqse-equality-test-with-boolean-literal", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C,
		ELanguage.CS, ELanguage.JAVA, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class EqualityTestWithBooleanLiteralCheck extends CheckImplementationBase {

	@Override public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity entity : statements) {
			processEntity(entity);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {

		List<IToken> tokens = entity.ownStartTokens();

		// Statements with children get their own start tokens narrowed first, and those children
		// are processed recursively.
		if (entity.hasChildren() && tokens.size() > 0) {
			tokens = processIncludedChildren(entity, tokens);
		}

		// Each `&&`/`||` operand is checked on its own, so a C# or macro exception only suppresses
		// findings in that operand.
		List<List<IToken>> literals = TokenStreamUtils.split(tokens, ETokenType.ANDAND, ETokenType.OROR);

		ScopedTypeLookup csScopedTypeLookup = null;
		Set<String> csVariableNames = Collections.emptySet();

		// The type lookup is only built for C#. It stays null otherwise and is only used behind
		// the same C# test.
		if (context.getLanguage() == ELanguage.CS) {
			ITypeResolution typeResolution = context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
			csScopedTypeLookup = typeResolution.getTypeLookup(entity);
			csVariableNames = csScopedTypeLookup.getAllVariables();
		}

		for (List<IToken> literalTokens : literals) {
			if (literalTokens.isEmpty()) {
				continue;
			}
			// needed to prevent false positives caused by TypeLookup
			if (context.getLanguage() == ELanguage.CS && containsNullConditionalOperatorOrIsNotBoolCSharp(
					literalTokens, csVariableNames, csScopedTypeLookup)) {
				continue;
			}

			// needed to prevent false positives caused by variability
			if (PreprocessorFactory.C_PREPROCESSOR_LANGUAGES.contains(context.getLanguage())
					&& PreprocessedTokenStreamUtils.isTokenMacroExpanded(literalTokens.get(0))) {
				continue;
			}

			createFindingsForTokenSequences(literalTokens, ETokenType.EQEQ, ETokenType.BOOLEAN_LITERAL);
			createFindingsForTokenSequences(literalTokens, ETokenType.NOTEQ, ETokenType.BOOLEAN_LITERAL);
			createFindingsForTokenSequences(literalTokens, ETokenType.BOOLEAN_LITERAL, ETokenType.EQEQ);
			createFindingsForTokenSequences(literalTokens, ETokenType.BOOLEAN_LITERAL, ETokenType.NOTEQ);
		}
	}

	private List<IToken> processIncludedChildren(ShallowEntity entity, List<IToken> ownStartTokens)
			throws CheckException {
		List<ShallowEntity> children = entity.getChildren();
		// need to get last token end offset first, because for "if"
		// statements the list of tokens is empty after processing
		// a child
		int ownStartTokensEndOffset = ownStartTokens.get(ownStartTokens.size() - 1).getEndOffset();

		List<ShallowEntity> relevantChildren = children.stream()
				.filter(child -> child.getEndOffset() < ownStartTokensEndOffset).toList();

		for (ShallowEntity child : relevantChildren) {
			processEntity(child);
		}

		List<IToken> ownTokens = entity.ownTokens().stream().flatMap(iTokens -> iTokens.stream()).toList();

		// Keeps only the tokens before that offset, so tokens after the statement's head are not
		// searched for comparisons.
		return ownTokens.stream().filter(iToken -> iToken.getOffset() < ownStartTokensEndOffset).toList();
	}

	// The statements in execute and the C# type resolution both use this view, so the entities
	// passed to getTypeLookup come from the same tree.
	@Override protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * The mapping of variables to their types may be imprecise. To prevent false
	 * positives, the conservative workaround is to not report if any of the
	 * variables in the list of boolean literal tokens is not a boolean.
	 * Additionally, this method also prevents the false positive case, where
	 * there is a variable with question marks and the equality check is
	 * performed against the Object type.
	 *
	 * @return true, if the list of boolean literal tokens contains any not boolean variables (or a nullable type). False,
	 * otherwise.
	 */
	private static boolean containsNullConditionalOperatorOrIsNotBoolCSharp(List<IToken> tokens,
			Set<String> variableNames, ScopedTypeLookup scopedTypeLookup) {
		// Any `?` or `?.` suppresses the operand. This covers conditionals and null-conditional
		// access whose result may be nullable.
		if (TokenStreamUtils.containsAny(tokens, ETokenType.QUESTION, ETokenType.SAFECALL_OPERATOR)) {
			return true;
		}

		for (String variableName : variableNames) {
			if (variableIsUsedInLiteral(tokens, variableName)) {
				TypedVariable typedVariable = scopedTypeLookup.getTypeInfo(variableName);
				// The type name must equal "bool" exactly, so any other spelling counts as
				// non-boolean and suppresses findings for the operand.
				if (!typedVariable.getTypeNameWithoutGenericTypeParameter().equals("bool")) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean variableIsUsedInLiteral(List<IToken> literalTokens, String variableName) {
		return TokenStreamUtils.getTokenByTypeAndText(literalTokens, variableName,
				CollectionUtils.asHashSet(ETokenType.IDENTIFIER)) != null;
	}

	private void createFindingsForTokenSequences(List<IToken> tokens, ETokenType... tokenTypes) {
		// Each index starts a run of adjacent matching tokens, and the finding spans exactly those
		// tokens.
		for (int startIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, tokenTypes)) {
			buildFinding("Avoid comparisons to boolean literals",
					buildLocation().forTokens(tokens.subList(startIndex, startIndex + tokenTypes.length))).createAndStore();
		}
	}

}
