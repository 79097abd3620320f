package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** The subsystem block of a model that holds a Stateflow chart. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart, set when the Stateflow section is read. */
	private StateflowChart chart;

	/** Constructor. */
	public StateflowBlock(SimulinkBlock parent) {
		super(parent);
	}

	/** Returns the chart. */
	public StateflowChart getChart() {
		return chart;
	}

	/** Sets the chart. */
	/* package */ void setChart(StateflowChart chart) {
		this.chart = chart;
	}
}
