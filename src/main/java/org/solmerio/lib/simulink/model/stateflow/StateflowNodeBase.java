package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.ParameterizedElement;

/** A node of a Stateflow chart (a state or a junction) with the transitions entering and leaving it. */
public abstract class StateflowNodeBase extends ParameterizedElement {

	/** The chart. */
	private final StateflowChart chart;

	/** The state the node lies in, <code>null</code> for a top-level node. */
	private final StateflowState parentState;

	/** The transitions ending at the node. */
	private final Set<StateflowTransition> inTransitions = new LinkedHashSet<>();

	/** The transitions starting at the node. */
	private final Set<StateflowTransition> outTransitions = new LinkedHashSet<>();

	/** Creates the node and adds it to its parent state, or to the chart if it has none. */
	protected StateflowNodeBase(StateflowChart chart, StateflowState parentState) {
		this.chart = chart;
		this.parentState = parentState;
		if (parentState != null) {
			parentState.addNode(this);
		} else {
			chart.addNode(this);
		}
	}

	/** Returns the chart. */
	public StateflowChart getChart() {
		return chart;
	}

	/** Returns the id (parameter <code>id</code>). */
	public String getId() {
		return getParameter("id");
	}

	/** Returns the transitions ending at the node. */
	public UnmodifiableSet<StateflowTransition> getInTransitions() {
		return CollectionUtils.asUnmodifiable(inTransitions);
	}

	/** Returns the transitions starting at the node. */
	public UnmodifiableSet<StateflowTransition> getOutTransitions() {
		return CollectionUtils.asUnmodifiable(outTransitions);
	}

	/** Adds a transition ending at the node. */
	/* package */ void addInTransition(StateflowTransition transition) {
		inTransitions.add(transition);
	}

	/** Adds a transition starting at the node. */
	/* package */ void addOutTransition(StateflowTransition transition) {
		outTransitions.add(transition);
	}

	/** Returns the name shown for the node in qualified names. */
	protected abstract String getDisplayName();

	/** Returns the qualified name: the chart block's id, then the names of the enclosing states and the node. */
	public String buildQualifiedName() {
		if (parentState != null) {
			return parentState.buildQualifiedName() + "/" + getDisplayName();
		}
		return chart.getStateflowBlock().getId() + "/" + getDisplayName();
	}

	/** Returns the qualified name. */
	@Override
	public String toString() {
		return buildQualifiedName();
	}
}
