package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Base class of the data that the user interface shows for an element of a Simulink model. */
public abstract class SimulinkUiDataBase {

	/** The element's name. */
	@JsonProperty("name")
	private final String name;

	/** The element's qualified name. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** Constructor. */
	protected SimulinkUiDataBase(String name, String qualifiedName) {
		this.name = name;
		this.qualifiedName = qualifiedName;
	}

	/** Returns the element's name. */
	public String getName() {
		return name;
	}

	/** Returns the element's qualified name. */
	public String getQualifiedName() {
		return qualifiedName;
	}
}
