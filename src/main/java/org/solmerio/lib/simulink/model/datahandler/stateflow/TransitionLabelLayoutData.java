package org.solmerio.lib.simulink.model.datahandler.stateflow;

import java.awt.geom.Point2D;

import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;

/** The layout of a Stateflow transition's label. */
public class TransitionLabelLayoutData extends LabelLayoutData {

	/** Constructor. */
	public TransitionLabelLayoutData(String text, Point2D position) {
		super(text, position);
	}
}
