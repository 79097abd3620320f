package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of a model file as read, before it is turned into model objects: its name (e.g. <code>Block</code>),
 * its parameters and its sub-sections, in file order.
 */
public class ModelFileSection {

	/** The name. */
	private final String name;

	/** The parameters by name. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** The sub-sections. */
	private final List<ModelFileSection> sections = new ArrayList<>();

	/** Constructor. */
	public ModelFileSection(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the parameters by name. */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/** Returns the parameter's value, <code>null</code> if the section has none. */
	public String getParameter(String parameterName) {
		return parameters.get(parameterName);
	}

	/** Returns the sub-sections. */
	public List<ModelFileSection> getSections() {
		return sections;
	}

	/** Returns the sub-sections with the given name. */
	public List<ModelFileSection> getSections(String sectionName) {
		return sections.stream().filter(section -> section.name.equals(sectionName)).toList();
	}

	/** Returns the first sub-section with the given name, <code>null</code> if none. */
	public ModelFileSection getSection(String sectionName) {
		return sections.stream().filter(section -> section.name.equals(sectionName)).findFirst().orElse(null);
	}

	/**
	 * Returns the parameters of the section and, under names prefixed with the sub-sections' names and a dot, those
	 * of its sub-sections (e.g. <code>props.type.method</code>).
	 */
	public Map<String, String> getFlattenedParameters() {
		Map<String, String> flattened = new LinkedHashMap<>(parameters);
		for (ModelFileSection section : sections) {
			section.getFlattenedParameters().forEach((key, value) -> flattened.put(section.name + "." + key, value));
		}
		return flattened;
	}
}
