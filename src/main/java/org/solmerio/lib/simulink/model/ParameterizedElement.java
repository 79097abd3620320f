package org.solmerio.lib.simulink.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class of the elements of a Simulink model that carry named parameters (blocks, lines, ports, Stateflow
 * objects). A parameter that an element does not declare may have a default (see {@link #getDefaultParameter}).
 */
public abstract class ParameterizedElement {

	/** The parameters the element declares, in the order they were read. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Returns the parameter's value: the declared one, else the default; <code>null</code> if neither exists. */
	public String getParameter(String name) {
		String value = parameters.get(name);
		if (value != null) {
			return value;
		}
		return getDefaultParameter(name);
	}

	/** Returns the value the element declares for the parameter, without defaults; <code>null</code> if none. */
	public String getDeclaredParameter(String name) {
		return parameters.get(name);
	}

	/** Sets a declared parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns the names of the declared parameters. */
	public UnmodifiableSet<String> getParameterNames() {
		return CollectionUtils.asUnmodifiable(parameters.keySet());
	}

	/** Returns the default value of a parameter the element does not declare; none unless overridden. */
	protected String getDefaultParameter(String name) {
		return null;
	}
}
