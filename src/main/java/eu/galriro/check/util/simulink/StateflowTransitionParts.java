package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/**
 * The parts of a Stateflow transition label <code>event[condition]{condition action}/transition action</code>, each
 * as tokens scanned on their own (offsets count from the part's start); a part the label lacks is empty.
 */
public class StateflowTransitionParts {

	/** The parts of a transition without label: all empty. */
	public static final StateflowTransitionParts EMPTY_STATEFLOW_TRANSITION_PARTS = new StateflowTransitionParts(
			Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

	/** The event (or message). */
	public final List<IToken> event;

	/** The condition, without brackets. */
	public final List<IToken> condition;

	/** The condition action, without braces. */
	public final List<IToken> conditionAction;

	/** The transition action, without the slash (and braces). */
	public final List<IToken> transitionAction;

	/** Constructor. */
	public StateflowTransitionParts(List<IToken> event, List<IToken> condition, List<IToken> conditionAction,
			List<IToken> transitionAction) {
		this.event = event;
		this.condition = condition;
		this.conditionAction = conditionAction;
		this.transitionAction = transitionAction;
	}
}
