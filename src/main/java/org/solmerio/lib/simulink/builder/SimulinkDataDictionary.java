package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A Simulink data dictionary (<code>.sldd</code> file): the design data entries that models referencing it use. */
public class SimulinkDataDictionary {

	/** The uniform path of the dictionary file. */
	private final String uniformPath;

	/** The entries, in file order. */
	private final List<ISimulinkDataDictionaryEntry> entries = new ArrayList<>();

	/** Constructor. */
	public SimulinkDataDictionary(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the dictionary file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the entries. */
	public UnmodifiableList<ISimulinkDataDictionaryEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Adds an entry. */
	/* package */ void addEntry(ISimulinkDataDictionaryEntry entry) {
		entries.add(entry);
	}
}
