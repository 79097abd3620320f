package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Rectangle;

/** The layout of a block in its system's diagram: its position and orientation. */
public class BlockLayoutData {

	/** The position. */
	private final Rectangle position;

	/** The orientation. */
	private final EOrientation orientation;

	/** Constructor. */
	public BlockLayoutData(Rectangle position, EOrientation orientation) {
		this.position = position;
		this.orientation = orientation;
	}

	/** Returns the position. */
	public Rectangle getPosition() {
		return position;
	}

	/** Returns the orientation. */
	public EOrientation getOrientation() {
		return orientation;
	}
}
