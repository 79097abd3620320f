package org.solmerio.lib.simulink.model.datahandler;

import java.awt.geom.Point2D;

/** The layout of a Stateflow transition: where it starts, ends and its middle point (each may be unknown). */
public class TransitionLayoutData {

	/** The start point, <code>null</code> if unknown. */
	private final Point2D sourcePoint;

	/** The end point, <code>null</code> if unknown. */
	private final Point2D targetPoint;

	/** The middle point, <code>null</code> if unknown. */
	private final Point2D midPoint;

	/** Constructor. */
	public TransitionLayoutData(Point2D sourcePoint, Point2D targetPoint, Point2D midPoint) {
		this.sourcePoint = sourcePoint;
		this.targetPoint = targetPoint;
		this.midPoint = midPoint;
	}

	/** Returns the start point, <code>null</code> if unknown. */
	public Point2D getSourcePoint() {
		return sourcePoint;
	}

	/** Returns the end point, <code>null</code> if unknown. */
	public Point2D getTargetPoint() {
		return targetPoint;
	}

	/** Returns the middle point, <code>null</code> if unknown. */
	public Point2D getMidPoint() {
		return midPoint;
	}
}
