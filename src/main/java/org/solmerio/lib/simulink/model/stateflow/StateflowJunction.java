package org.solmerio.lib.simulink.model.stateflow;

/** A Stateflow junction (connective or history junction; parameter <code>type</code> tells which). */
public class StateflowJunction extends StateflowNodeBase {

	/** Constructor. */
	public StateflowJunction(StateflowChart chart, StateflowState parentState) {
		super(chart, parentState);
	}

	/** Returns <code>junction</code> and the id. */
	@Override
	protected String getDisplayName() {
		return "junction " + getId();
	}
}
