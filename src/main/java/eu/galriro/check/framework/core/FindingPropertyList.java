package eu.galriro.check.framework.core;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named text properties attached to a finding, e.g. a recommended action, in the order they were added. */
public class FindingPropertyList implements Serializable {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The properties by name. */
	private final Map<String, String> properties = new LinkedHashMap<>();

	/** Returns a list holding the one given property. */
	public static FindingPropertyList singleton(String name, String value) {
		FindingPropertyList list = new FindingPropertyList();
		list.addProperty(name, value);
		return list;
	}

	/** Adds a property; a property of the same name is replaced. */
	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	/** Adds a property whose value is the given object's text; a property of the same name is replaced. */
	public void addProperty(String name, Object value) {
		addProperty(name, String.valueOf(value));
	}

	/** Returns the properties by name, in insertion order. */
	public Map<String, String> asMap() {
		return Collections.unmodifiableMap(properties);
	}
}
