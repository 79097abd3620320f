package org.solmerio.lib.simulink.model.datahandler;

import java.awt.geom.Point2D;

/** The layout of a label: its text and position (<code>null</code> if unknown). */
public class LabelLayoutData {

	/** The text. */
	private final String text;

	/** The position, <code>null</code> if unknown. */
	private final Point2D position;

	/** Constructor. */
	public LabelLayoutData(String text, Point2D position) {
		this.text = text;
		this.position = position;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the position, <code>null</code> if unknown. */
	public Point2D getPosition() {
		return position;
	}
}
