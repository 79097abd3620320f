package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.phase.ITokenElementContext;

import java.util.List;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * Loads the data dictionaries that the models reference. Each dictionary is one value, extracted from (and keyed
 * by) the dictionary's uniform path, that carries the dictionary.
 */
public class SimulinkDataDictionaryLoadingPhase extends SimulinkPhaseBase<SimulinkDataDictionary> {

	/** {@inheritDoc} */
	@Override
	public List<SimulinkPhaseValue<SimulinkDataDictionary>> extract(ITokenElementContext fileContext) {
		return fileContext.getReferencedSimulinkDataDictionariesForModelFile().stream()
				.map(dictionary -> createValue(dictionary.getUniformPath(), dictionary.getUniformPath(), dictionary))
				.toList();
	}
}
