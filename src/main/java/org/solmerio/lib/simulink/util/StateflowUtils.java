package org.solmerio.lib.simulink.util;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Utilities for Stateflow charts. */
public final class StateflowUtils {

	/** How far (in pixels) the points of a transition drawn straight may lie off the line. */
	private static final double STRAIGHT_TOLERANCE = 2;

	/** Returns all transitions of the chart, nested ones included. */
	public static Set<StateflowTransition> getAllTransitionsAsSet(StateflowChart chart) {
		return new LinkedHashSet<>(chart.getTransitions());
	}

	/** Returns the chart of the state. */
	public static StateflowChart getChart(StateflowState state) {
		return state.getChart();
	}

	/** Returns whether the chart's action language is C. */
	public static boolean hasActionLanguageC(StateflowChart chart) {
		return SimulinkUtils.hasActionLanguageC(chart);
	}

	/** Returns whether following the transitions from the node leads back to it. */
	public static boolean isInsideLoop(StateflowNodeBase node) {
		if (node == null) {
			return false;
		}
		Set<StateflowNodeBase> visited = new HashSet<>();
		List<StateflowNodeBase> toVisit = node.getOutTransitions().stream().map(StateflowTransition::getDst)
				.collect(Collectors.toList());
		while (!toVisit.isEmpty()) {
			StateflowNodeBase current = toVisit.removeLast();
			if (current == node) {
				return true;
			}
			if (current != null && visited.add(current)) {
				current.getOutTransitions().forEach(transition -> toVisit.add(transition.getDst()));
			}
		}
		return false;
	}

	/** Returns whether the transition is drawn horizontally (true if its layout is unknown). */
	public static boolean isHorizontalTransition(TransitionLayoutData layout) {
		return isStraight(layout, Point2D::getY);
	}

	/** Returns whether the transition is drawn vertically (true if its layout is unknown). */
	public static boolean isVerticalTransition(TransitionLayoutData layout) {
		return isStraight(layout, Point2D::getX);
	}

	/** Returns whether the known points of the transition agree in the given coordinate. */
	private static boolean isStraight(TransitionLayoutData layout, ToDoubleFunction<Point2D> coordinate) {
		List<Double> values = Stream.of(layout.getSourcePoint(), layout.getTargetPoint(), layout.getMidPoint())
				.filter(point -> point != null).map(coordinate::applyAsDouble).toList();
		return values.isEmpty() || values.stream().mapToDouble(Double::doubleValue).max().getAsDouble()
				- values.stream().mapToDouble(Double::doubleValue).min().getAsDouble() <= STRAIGHT_TOLERANCE;
	}

	/** Returns the names of the data objects. */
	public static List<String> extractDataNames(Collection<StateflowData> data) {
		return data.stream().map(StateflowData::getName).collect(Collectors.toList());
	}

	/** Returns the actions part of the state's label: what follows its name and an optional slash. */
	public static String extractStateActionsFromStateflowLabel(StateflowState state) {
		String label = state.getParameter("labelString");
		if (label == null) {
			return "";
		}
		String actions = label.substring(label.indexOf(state.getName()) + state.getName().length()).stripLeading();
		if (actions.startsWith("/")) {
			return actions.substring(1);
		}
		return actions;
	}

	/** Prevents instantiation. */
	private StateflowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
