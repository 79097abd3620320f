package org.solmerio.lib.simulink.model.stateflow;

import java.awt.geom.Point2D;

import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.datahandler.stateflow.TransitionLabelLayoutData;

/**
 * A Stateflow transition between two nodes; a default transition has no source. Its label (parameter
 * <code>labelString</code>) holds event, condition and actions. The layout comes from the parameters
 * <code>midPoint</code>, <code>labelPosition</code> and the end points that the reader sets as
 * <code>src.intersection</code> and <code>dst.intersection</code> (the coordinates are their fifth and sixth
 * numbers).
 */
public class StateflowTransition extends ParameterizedElement {

	/** The chart. */
	private final StateflowChart chart;

	/** The source node, <code>null</code> for a default transition. */
	private final StateflowNodeBase src;

	/** The destination node. */
	private final StateflowNodeBase dst;

	/** Creates the transition and adds it to the chart and its nodes. */
	public StateflowTransition(StateflowChart chart, StateflowNodeBase src, StateflowNodeBase dst) {
		this.chart = chart;
		this.src = src;
		this.dst = dst;
		chart.addTransition(this);
		if (src != null) {
			src.addOutTransition(this);
		}
		if (dst != null) {
			dst.addInTransition(this);
		}
	}

	/** Returns the chart. */
	public StateflowChart accessChart() {
		return chart;
	}

	/** Returns the source node, <code>null</code> for a default transition. */
	public StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node. */
	public StateflowNodeBase getDst() {
		return dst;
	}

	/** Returns the label, <code>null</code> if it has none. */
	public String getLabel() {
		return getParameter("labelString");
	}

	/** Returns the id (parameter <code>id</code>). */
	public String getId() {
		return getParameter("id");
	}

	/** Returns the chart block's id, then <code>transition</code>, the id and the label. */
	public String buildQualifiedName() {
		String name = chart.getStateflowBlock().getId() + "/transition " + getId();
		if (getLabel() != null) {
			name += " " + getLabel().replace('\n', ' ');
		}
		return name;
	}

	/** Returns the layout: start, end and middle point. */
	public TransitionLayoutData obtainLayoutData() {
		Point2D midPoint = parsePoint(getParameter("midPoint"), 0);
		Point2D srcPoint = parsePoint(getParameter("src.intersection"), 4);
		Point2D dstPoint = parsePoint(getParameter("dst.intersection"), 4);
		return new TransitionLayoutData(srcPoint == null ? midPoint : srcPoint, dstPoint == null ? midPoint : dstPoint,
				midPoint);
	}

	/** Returns the label's text and position, <code>null</code> if the transition has no label. */
	public TransitionLabelLayoutData obtainLabelData() {
		if (getLabel() == null) {
			return null;
		}
		Point2D position = parsePoint(getParameter("labelPosition"), 0);
		return new TransitionLabelLayoutData(getLabel(), position);
	}

	/** Returns the point at the given position of a number array such as <code>[1 0 -1 0 20 30 0 0]</code>. */
	private static Point2D parsePoint(String numbers, int position) {
		if (numbers == null) {
			return null;
		}
		String[] parts = numbers.replaceAll("[\\[\\]]", " ").trim().split("[\\s,;]+");
		if (parts.length < position + 2) {
			return null;
		}
		return new Point2D.Double(Double.parseDouble(parts[position]), Double.parseDouble(parts[position + 1]));
	}

	/** Returns the qualified name. */
	@Override
	public String toString() {
		return buildQualifiedName();
	}
}
