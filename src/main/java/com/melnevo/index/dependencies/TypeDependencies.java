package com.melnevo.index.dependencies;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/** The types that one type depends on, each with the locations of the dependency. */
public class TypeDependencies implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The qualified name of the depending type. */
	private final String type;

	/** The locations by the qualified name of the type depended on. */
	private final LinkedHashMap<String, ArrayList<ElementLocation>> dependencies = new LinkedHashMap<>();

	/** Constructor. */
	public TypeDependencies(String type, ListMap<String, ElementLocation> dependencies) {
		this.type = type;
		for (Map.Entry<String, List<ElementLocation>> entry : dependencies) {
			this.dependencies.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " -> " + dependencies;
	}
}
