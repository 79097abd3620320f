package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** The Stateflow machine of a model: its charts and the data defined on machine level. */
public class StateflowMachine extends ParameterizedElement {

	/** The model. */
	private final SimulinkModel model;

	/** The charts. */
	private final Set<StateflowChart> charts = new LinkedHashSet<>();

	/** The data defined on machine level. */
	private final Set<StateflowData> data = new LinkedHashSet<>();

	/** Creates the machine and sets it as the model's. */
	public StateflowMachine(SimulinkModel model) {
		this.model = model;
		model.setStateflowMachine(this);
	}

	/** Returns the model. */
	public SimulinkModel getModel() {
		return model;
	}

	/** Returns the charts. */
	public UnmodifiableSet<StateflowChart> getCharts() {
		return CollectionUtils.asUnmodifiable(charts);
	}

	/** Adds a chart. */
	public void addChart(StateflowChart chart) {
		charts.add(chart);
	}

	/** Returns the data defined on machine level. */
	public UnmodifiableSet<StateflowData> getData() {
		return CollectionUtils.asUnmodifiable(data);
	}

	/** Adds data defined on machine level. */
	public void addData(StateflowData dataObject) {
		data.add(dataObject);
	}
}
