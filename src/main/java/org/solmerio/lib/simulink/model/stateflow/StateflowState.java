package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A Stateflow state (also a graphical function, box or subchart; parameter <code>type</code> tells which) and the
 * nodes inside it. Its label (parameter <code>labelString</code>) starts with its name, followed by its actions.
 */
public class StateflowState extends StateflowNodeBase {

	/** The nodes inside the state. */
	private final Set<StateflowNodeBase> nodes = new LinkedHashSet<>();

	/** Constructor. */
	public StateflowState(StateflowChart chart, StateflowState parentState) {
		super(chart, parentState);
	}

	/** Returns the nodes inside the state. */
	public UnmodifiableSet<StateflowNodeBase> getNodes() {
		return CollectionUtils.asUnmodifiable(nodes);
	}

	/** Adds a node inside the state. */
	/* package */ void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/**
	 * Returns the charts embedded in the state. A chart in a model file belongs to exactly one Simulink block, so
	 * none is embedded in a state; the nodes of a subchart are the state's own nodes.
	 */
	public UnmodifiableSet<StateflowChart> getCharts() {
		return CollectionUtils.asUnmodifiable(Set.<StateflowChart>of());
	}

	/** Returns the machine. */
	public StateflowMachine getMachine() {
		return getChart().getMachine();
	}

	/** Returns the name: the label up to the first line break or slash. */
	public String getName() {
		String label = getParameter("labelString");
		if (label == null) {
			return "";
		}
		return label.split("[\\n/]", 2)[0].trim();
	}

	/** {@inheritDoc} */
	@Override
	protected String getDisplayName() {
		return getName();
	}
}
