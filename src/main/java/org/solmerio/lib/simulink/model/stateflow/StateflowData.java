package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.ParameterizedElement;

/** A Stateflow data object (input, output, local data, constant, parameter …); its scope is parameter <code>scope</code>. */
public class StateflowData extends ParameterizedElement {

	/** Returns the name. */
	public String getName() {
		return getParameter("name");
	}
}
