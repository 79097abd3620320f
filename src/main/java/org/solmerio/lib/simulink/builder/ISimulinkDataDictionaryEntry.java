package org.solmerio.lib.simulink.builder;

/** An entry of a Simulink data dictionary. */
public interface ISimulinkDataDictionaryEntry {

	/** Returns the entry's name. */
	String getName();

	/** Returns the dictionary holding the entry. */
	SimulinkDataDictionary getDataDictionary();
}
