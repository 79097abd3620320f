package org.solmerio.lib.simulink.builder;

import java.io.Serial;

/** Thrown when a model file cannot be read because its content is malformed. */
public class SimulinkModelBuildingException extends Exception {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}

	/** Constructor. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		super(message, cause);
	}
}
