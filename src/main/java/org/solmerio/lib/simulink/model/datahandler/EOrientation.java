package org.solmerio.lib.simulink.model.datahandler;

import java.util.Locale;

/** The direction a block faces (Simulink's parameter <code>Orientation</code>); blocks face right by default. */
public enum EOrientation {

	/** Inputs on the left, outputs on the right (the default). */
	RIGHT,

	/** Reversed: inputs on the right. */
	LEFT,

	/** Rotated: inputs at the bottom. */
	UP,

	/** Rotated: inputs at the top. */
	DOWN;

	/** Returns the orientation of a parameter value such as <code>left</code>; {@link #RIGHT} if none is given. */
	public static EOrientation fromParameter(String value) {
		if (value == null) {
			return RIGHT;
		}
		return valueOf(value.toUpperCase(Locale.ROOT));
	}
}
