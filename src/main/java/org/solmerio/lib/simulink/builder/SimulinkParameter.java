package org.solmerio.lib.simulink.builder;

/** A parameter (an entry of class <code>Simulink.Parameter</code>) of a Simulink data dictionary. */
public class SimulinkParameter implements ISimulinkDataDictionaryEntry {

	/** The dictionary holding the parameter. */
	private final SimulinkDataDictionary dataDictionary;

	/** The name. */
	private final String name;

	/** The value as written, <code>null</code> if none is given. */
	private final String value;

	/** Creates the parameter and adds it to the dictionary. */
	public SimulinkParameter(SimulinkDataDictionary dataDictionary, String name, String value) {
		this.dataDictionary = dataDictionary;
		this.name = name;
		this.value = value;
		dataDictionary.addEntry(this);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public SimulinkDataDictionary getDataDictionary() {
		return dataDictionary;
	}

	/** Returns the value as written, <code>null</code> if none is given. */
	public String getValue() {
		return value;
	}
}
