/*
 * Reports each sizeof operand that may have side effects, so a finding is raised per statement
 * occurrence. execute collects every statement of the preprocessed syntax tree and hands each to
 * processEntity. processEntity locates each sizeof followed by an opening parenthesis and finds
 * the matching closing parenthesis. It first tests the operand for assignment or increment
 * operators, and only if none are present does it search it for identifier-plus-parenthesis
 * sequences treated as function calls. All findings are attached to the first line of the
 * enclosing statement.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/** Implementation for "cqse-size-of-with-side-effects". */
@Check(id = "cqse-size-of-with-side-effects",
		languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SizeOfWithSideEffectsCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Only statement entities are visited, so sizeof expressions outside statements, such as
		// in declarations parsed as other entity types, are not examined.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Each returned offset points at the SIZEOF token, so offset + 1 is its parenthesis and
		// offset + 2 is the first operand token.
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.SIZEOF, ETokenType.LPAREN);
		for (Integer startOffset : offsets) {
			// The search for the closing parenthesis begins inside the operand, so the endOffset
			// it yields bounds the operand.
			int endOffset = TokenStreamUtils.findMatchingClosingToken(tokens, startOffset + 2,
					ETokenType.LPAREN, ETokenType.RPAREN);
			if (endOffset == -1) {
				// unbalanced expression - this is not our business
				continue;
			}

			// The operand range runs from offset + 2 up to endOffset, so only tokens inside this
			// sizeof's parentheses are tested.
			if (TokenStreamUtils.containsAny(tokens, startOffset + 2, endOffset,
					ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
					ETokenType.EQ)) {
				// assumption that any ++, --, +=, -= or = always has side effects
				buildFinding(
						"Call to `sizeof()` contains operator with potential side effect",
						buildLocation().forEntityFirstLine(entity)).createAndStore();
				// An operator finding ends the handling of this sizeof, so the same operand never
				// also yields function-call findings.
				continue;
			}

			findAndCreateFindingsForFunctionCalls(entity, tokens, startOffset, endOffset);
		}
	}

	private void findAndCreateFindingsForFunctionCalls(ShallowEntity entity, List<IToken> tokens,
			Integer startOffset, int endOffset) throws CheckException {
		// This search runs over the rest of the statement's tokens, not just the operand, so hits
		// past endOffset must be cut off below.
		List<Integer> functionCalls = TokenStreamUtils.firstTokenOfTypeSequences(tokens,
				startOffset + 2, ETokenType.IDENTIFIER, ETokenType.LPAREN);
		for (Integer functionOffset : functionCalls) {
			// A hit at or beyond the closing parenthesis lies outside this sizeof; for
			// sizeof(f(a)) + g(b) only f is reported.
			if (functionOffset >= endOffset) {
				break;
			}
			buildFinding(
					"Call to `sizeof()` contains function call (`"
							+ tokens.get(functionOffset).getText() + "(...)`) with potential side effect",
					buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}
}
