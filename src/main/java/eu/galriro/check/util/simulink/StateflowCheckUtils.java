package eu.galriro.check.util.simulink;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Utility methods for Stateflow checks. Splits Stateflow state labels into state actions and
 * Stateflow transition labels into their event, condition and action parts, and splits action code
 * into lines.
 */
public class StateflowCheckUtils {

	/** Combines all possible state action types. */
	private static final TokenPattern COMBINABLE_ACTIONS_ALTERNATIVE = new TokenPattern()
			.alternative(TokenPattern.text("entry"), TokenPattern.text("en"),
					TokenPattern.text("exit"), TokenPattern.text("ex"),
					TokenPattern.text("during"), TokenPattern.text("du"));

	/** Token pattern for combinable state actions. */
	private static final TokenPattern COMBINABLE_STATE_ACTIONS_PATTERN = new TokenPattern()
			.beginningOfStream()
			.repeated(COMBINABLE_ACTIONS_ALTERNATIVE, ETokenType.COMMA)
			.sequence(COMBINABLE_ACTIONS_ALTERNATIVE, ETokenType.COLON);

	/**
	 * Allows resolving parameter token state actions. For these actions we need to know what comes
	 * after the opening left parenthesis to determine whether we really encountered a named state
	 * action.
	 */
	private static final Set<String> PARAMETER_TOKEN_STATE_ACTIONS = CollectionUtils
			.asHashSet("after", "at", "before", "every");

	/**
	 * Splits the whole state label into its {@link StateflowStateAction StateflowStateActions} and
	 * declarations. Uses the uniform path of the file in which the state label occurs and the
	 * {@link ELanguage} used for action labels for scanning.
	 *
	 * @see #splitStateActionsFromStateflowStateLabelTokens(List).
	 */
	public static List<StateflowStateAction> splitStateActionsFromStateLabel(StateflowState state) {
		String uniformPath = state.getMachine().getModel().getUniformPath();
		String stateActionLabelPart = StateflowUtils.extractStateActionsFromStateflowLabel(state);

		// Charts using the C action language are scanned as C++, and all others as MATLAB.
		ELanguage language = ELanguage.MATLAB;
		if (StateflowUtils.hasActionLanguageC(StateflowUtils.getChart(state))) {
			language = ELanguage.CPP;
		}
		List<IToken> tokens = ScannerUtils.getTokens(stateActionLabelPart, language, uniformPath);

		return splitStateActionsFromStateflowStateLabelTokens(tokens);
	}

	/**
	 * Splits the state action tokens into actions and keeps the declarations for the actions.
	 * Declaration describes the action type (and multiple action types comma separated) up to the
	 * colon. Parameters are allowed in the declaration. Declaration does not include stray actions.
	 * 
	 * @param tokens
	 *            of the state actions.
	 * @return list of ({@link StateflowStateAction}).
	 */
	@VisibleForTesting
	@Nonnull
	static List<StateflowStateAction> splitStateActionsFromStateflowStateLabelTokens(
			List<IToken> tokens) {
		List<StateflowStateAction> stateActions = new ArrayList<>();

		// Tokens before the first declaration form an action with an empty declaration.
		List<IToken> currentActionDeclaration = Collections.emptyList();
		int currentTokenIndex = 0;

		while (currentTokenIndex < tokens.size()) {
			// Only top-level indices are tested, so a keyword inside parentheses never starts a
			// declaration.
			int nextActionDeclaration = TokenStreamUtils.findFirstTopLevelWithIndexPredicate(tokens,
					currentTokenIndex, index -> isStateActionStartIndex(index, tokens),
					Collections.singletonList(ETokenType.LPAREN),
					Collections.singletonList(ETokenType.RPAREN));

			if (nextActionDeclaration == -1) {
				List<IToken> currentActions = tokens.subList(currentTokenIndex, tokens.size());
				stateActions.add(new StateflowStateAction(currentActionDeclaration, currentActions));
				return stateActions;
			}

			// With a declaration at index 0 there is nothing before it, so no undeclared action is
			// added.
			if (nextActionDeclaration > 0) {
				List<IToken> currentActions = tokens.subList(currentTokenIndex,
						nextActionDeclaration);
				stateActions.add(new StateflowStateAction(currentActionDeclaration, currentActions));
			}

			int endOfNextActionDeclaration = TokenStreamUtils.firstTokenOfType(tokens,
					nextActionDeclaration, ETokenType.COLON);
			// A declaration without a following colon ends the split, and its tokens and
			// everything after them are dropped.
			if (endOfNextActionDeclaration == -1) {
				return stateActions;
			}

			currentTokenIndex = endOfNextActionDeclaration + 1;
			// The declaration runs from its first keyword through the colon, as in the four tokens
			// "en , du :". The actions start after the colon.
			currentActionDeclaration = tokens.subList(nextActionDeclaration, currentTokenIndex);
		}

		return stateActions;
	}

	/** Whether this index in the tokens belongs to a state action declaration. */
	private static boolean isStateActionStartIndex(Integer index, List<IToken> tokens) {
		// return true means that this is the start of a action
		if (index < 0 || index > tokens.size() - 2) {
			// Every declaration form needs at least two tokens, as in "bind :".
			return false;
		}

		// The pattern is anchored at the start of the sublist, so a list such as "en, ex:" matches
		// only when it begins at this index.
		if (COMBINABLE_STATE_ACTIONS_PATTERN.matchAtStartOf(tokens.subList(index, tokens.size()))
				!= null) {
			return true;
		}

		IToken currentToken = tokens.get(index);
		IToken nextToken = tokens.get(index + 1);

		if ("bind".equals(currentToken.getText()) && nextToken.getType() == ETokenType.COLON) {
			return true;
		}

		// check for "on" actions
		if (!currentToken.getText().equals("on") || index + 2 >= tokens.size()) {
			return false;
		}

		IToken nextNextToken = tokens.get(index + 2);

		if (nextToken.getType() == ETokenType.IDENTIFIER
				&& nextNextToken.getType() == ETokenType.COLON) {
			return true;
		}

		// A parameterised "on" form needs at least six tokens, as in "on every ( x ) :".
		if (index + 5 >= tokens.size()) {
			return false;
		}

		// we need to check for opening parenthesis for special cases
		if (PARAMETER_TOKEN_STATE_ACTIONS.contains(nextToken.getText())
				&& nextNextToken.getType() == ETokenType.LPAREN) {
			int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, index + 3,
					ETokenType.LPAREN, ETokenType.RPAREN);

			// The form counts only if the colon directly follows the closing parenthesis.
			if (closingIndex != -1 && closingIndex + 1 < tokens.size()
					&& tokens.get(closingIndex + 1).getType() == ETokenType.COLON) {
				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Splits the whole transition label into its event, condition, condition action, and
	 * transition action. If label is <code>null</code>, this returns
	 * {@link StateflowTransitionParts#EMPTY_STATEFLOW_TRANSITION_PARTS}.
	 * 
	 * @see #splitStateflowTransitionTokens(String, String, ELanguage)
	 */
	public static StateflowTransitionParts splitTransitionLabel(StateflowTransition transition) {
		String label = transition.getLabel();
		if (label == null) {
			return StateflowTransitionParts.EMPTY_STATEFLOW_TRANSITION_PARTS;
		}

		// Replace escaped newlines
		String unescapedLabel = StringUtils.unescapeChars(label,
				Collections.singletonMap("\n", "\\n"));

		String uniformPath = transition.accessChart().getMachine().getModel().getUniformPath();

		ELanguage language = ELanguage.MATLAB;
		if (StateflowUtils.hasActionLanguageC(transition.accessChart())) {
			language = ELanguage.CPP;
		}

		return splitStateflowTransitionTokens(unescapedLabel, uniformPath, language);
	}

	/**
	 * Checks whether the condition of this transition's label is empty or only contains comments
	 * and whitespace.
	 * 
	 * @see #splitTransitionLabel(StateflowTransition)
	 */
	public static boolean isUnconditionalTransition(StateflowTransition transition) {
		// A label without brackets, or a null label, has an empty condition and therefore counts
		// as unconditional.
		return CollectionUtils.allMatch(splitTransitionLabel(transition).condition,
				token -> token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT
						|| token.getType().getTokenClass() == ETokenType.ETokenClass.WHITESPACE);
	}
	
	/**
	 * Splits parts of the {@link StateflowTransition}.
	 * <ul>
	 * <li>Splits the whole transition label into its event, condition, condition action, and
	 * transition action.</li>
	 * <li>Condition parts are a sequence of tokens within square brackets</li>
	 * <li>Condition action parts are a sequence of tokens within curly braces {}</li>
	 * </ul>
	 * 
	 * @see StateflowTransitionParts for more details.
	 */
	@VisibleForTesting
	static StateflowTransitionParts splitStateflowTransitionTokens(String label, String uniformPath,
			ELanguage language) {

		List<IToken> tokens = ScannerUtils.getTokens(label, language, uniformPath);
		// Everything before the first brace, bracket or slash is the event. For "ev[x > 1]{a =
		// 1;}/b = 2;" the parts are "ev", "x > 1", "a = 1;" and "b = 2;". Without any of these
		// tokens, the whole label is the event.
		int eventOrMessageEndIndex = TokenStreamUtils.endIndexIfNotFound(
				TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LBRACE, ETokenType.LBRACK,
						ETokenType.MATRIX_RIGHT_DIV, ETokenType.DIV), tokens);

		// Defaults for condition, conditionAction, and transitionAction ranges.
		int conditionStartIndex = tokens.size(); // Inclusive
		// Each start is above its end, so a part that never occurs gives an empty range and
		// rescanLabel returns an empty list.
		int conditionEndIndex = 0; // Exclusive
		int conditionActionStartIndex = tokens.size(); // Inclusive
		int conditionActionEndIndex = 0; // Exclusive
		int transitionActionStartIndex = tokens.size(); // Inclusive
		int transitionActionEndIndex = 0; // Exclusive

		// The loop begins on a structural token or past the end, so the event is never read again.
		// A later part of the same kind overwrites an earlier one.
		int currentIndex = eventOrMessageEndIndex;
		while (currentIndex < tokens.size()) {
			switch (tokens.get(currentIndex).getType()) {
			case LBRACK: // Condition start
				conditionStartIndex = currentIndex + 1; // Skip "["
				conditionEndIndex = TokenStreamUtils.endIndexIfNotFound(
						TokenStreamUtils.findMatchingClosingToken(tokens, conditionStartIndex,
								ETokenType.LBRACK, ETokenType.RBRACK),
						tokens);
				// Adding one skips the closing bracket. If the bracket is missing, the end index
				// is the token count and the loop stops.
				currentIndex = conditionEndIndex + 1;
				break;

			case LBRACE: // Condition action start
				conditionActionStartIndex = currentIndex + 1; // Skip "{"
				conditionActionEndIndex = TokenStreamUtils.endIndexIfNotFound(
						TokenStreamUtils.findMatchingClosingToken(tokens, conditionActionStartIndex,
								ETokenType.LBRACE, ETokenType.RBRACE),
						tokens);
				currentIndex = conditionActionEndIndex + 1;
				break;

			// Both token types stand for a slash, depending on the scanned language.
			case MATRIX_RIGHT_DIV: // Fall through to DIV case
			case DIV: // Transition action start
				transitionActionStartIndex = currentIndex + 1; // Skip "/"
				transitionActionEndIndex = tokens.size();
				// If a brace follows anywhere after the slash, only the content of that first
				// brace is the transition action. Otherwise the action runs to the end of the
				// label.
				int braceIndex = TokenStreamUtils.firstTokenOfType(tokens, transitionActionStartIndex,
						ETokenType.LBRACE);
				if (braceIndex != -1) {
					transitionActionStartIndex = braceIndex + 1; // Skip "{"
					transitionActionEndIndex = TokenStreamUtils.endIndexIfNotFound(
							TokenStreamUtils.findMatchingClosingToken(tokens, transitionActionStartIndex,
									ETokenType.LBRACE, ETokenType.RBRACE),
							tokens);
				}
				// The transition action is always the last part, and nothing after it is examined.
				currentIndex = tokens.size();
				break;

			default:
				// Find next start of some structural part
				currentIndex = TokenStreamUtils.endIndexIfNotFound(
						TokenStreamUtils.firstTokenOfType(tokens, currentIndex, ETokenType.LBRACE,
								ETokenType.LBRACK, ETokenType.MATRIX_RIGHT_DIV, ETokenType.DIV),
						tokens);
			}
		}

		// Use ranges that will result in empty list, if match was not found
		return new StateflowTransitionParts(
				rescanLabel(label, uniformPath, language, tokens, 0,
						eventOrMessageEndIndex),
				rescanLabel(label, uniformPath, language, tokens, conditionStartIndex,
						conditionEndIndex),
				rescanLabel(label, uniformPath, language, tokens, conditionActionStartIndex,
						conditionActionEndIndex),
				rescanLabel(label, uniformPath, language, tokens, transitionActionStartIndex,
						transitionActionEndIndex));
	}

	/**
	 * Rescans the correct part of the Stateflow label for correctly updated source ranges. To do
	 * so, exclusive end index needs to be accordingly updated.
	 * 
	 * @see #splitStateflowTransitionTokens(String, String, ELanguage) for description of
	 *      parameters.
	 */
	private static List<IToken> rescanLabel(String label, String uniformPath, ELanguage language,
			List<IToken> tokens, int inclusiveStartIndex, int exclusiveEndIndex) {
		// This covers the default ranges, where start is the token count and end is 0.
		if (inclusiveStartIndex >= exclusiveEndIndex) {
			return Collections.emptyList();
		}

		int labelStartIndex = tokens.get(inclusiveStartIndex).getOffset();

		// getEndOffset is inclusive, so one is added to get the exclusive end that substring
		// expects. Comments and whitespace between the range's tokens stay in the substring.
		int labelEndIndex = tokens.get(exclusiveEndIndex - 1).getEndOffset() + 1;

		String labelPart = label.substring(labelStartIndex, labelEndIndex);

		// Scanning the substring on its own gives offsets that count from the start of this part
		// rather than from the start of the whole label.
		return ScannerUtils.getTokens(labelPart, language, uniformPath);
	}

	/**
	 * Splits action code into lines using the tokens' line numbers. Filters out
	 * {@link eu.galriro.check.framework.scanner.ETokenType#EOL end of line} tokens.
	 */
	public static List<List<IToken>> splitLines(List<IToken> actionCode) {
		List<List<IToken>> lines = new ArrayList<>();

		int currentLineNumber = 0;
		List<IToken> currentLine = new ArrayList<>();

		for (IToken token : actionCode) {
			if (token.getType() == ETokenType.EOL) {
				continue;
			}

			// Only a higher line number starts a new line, and a token with a lower number stays
			// on the current line. Because the counter starts at 0, tokens on line 0 join the
			// initial list.
			if (token.getLineNumber() > currentLineNumber) {
				// This skips the initial empty list, so no empty line is returned.
				if (!currentLine.isEmpty()) {
					lines.add(currentLine);
				}
				currentLine = new ArrayList<>();
				currentLineNumber = token.getLineNumber();
			}

			currentLine.add(token);
		}

		if (!currentLine.isEmpty()) {
			lines.add(currentLine);
		}

		return lines;
	}

}
