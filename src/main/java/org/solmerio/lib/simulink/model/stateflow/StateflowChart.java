package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.ParameterizedElement;

/** A Stateflow chart: its top-level nodes, all its transitions and its data. */
public class StateflowChart extends ParameterizedElement {

	/** The machine. */
	private final StateflowMachine machine;

	/** The block that holds the chart. */
	private final StateflowBlock stateflowBlock;

	/** The top-level nodes. */
	private final Set<StateflowNodeBase> nodes = new LinkedHashSet<>();

	/** All transitions of the chart, nested ones included. */
	private final Set<StateflowTransition> transitions = new LinkedHashSet<>();

	/** The data defined on chart level. */
	private final Set<StateflowData> data = new LinkedHashSet<>();

	/** Creates the chart, adds it to the machine and links it with its block. */
	public StateflowChart(StateflowMachine machine, StateflowBlock stateflowBlock) {
		this.machine = machine;
		this.stateflowBlock = stateflowBlock;
		machine.addChart(this);
		stateflowBlock.setChart(this);
	}

	/** Returns the machine. */
	public StateflowMachine getMachine() {
		return machine;
	}

	/** Returns the block that holds the chart. */
	public StateflowBlock getStateflowBlock() {
		return stateflowBlock;
	}

	/** Returns the top-level nodes. */
	public UnmodifiableSet<StateflowNodeBase> getNodes() {
		return CollectionUtils.asUnmodifiable(nodes);
	}

	/** Adds a top-level node. */
	/* package */ void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/** Returns all transitions of the chart, nested ones included. */
	public UnmodifiableSet<StateflowTransition> getTransitions() {
		return CollectionUtils.asUnmodifiable(transitions);
	}

	/** Adds a transition. */
	/* package */ void addTransition(StateflowTransition transition) {
		transitions.add(transition);
	}

	/** Returns the data defined on chart level. */
	public UnmodifiableSet<StateflowData> getData() {
		return CollectionUtils.asUnmodifiable(data);
	}

	/** Adds data defined on chart level. */
	public void addData(StateflowData dataObject) {
		data.add(dataObject);
	}
}
