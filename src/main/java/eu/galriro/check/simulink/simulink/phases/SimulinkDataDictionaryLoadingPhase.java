package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * Loads the data dictionaries that the models reference. Each dictionary is one value, extracted from (and keyed
 * by) the dictionary's uniform path, that carries the dictionary.
 */
public class SimulinkDataDictionaryLoadingPhase
		implements IGlobalExtractionPhase<SimulinkPhaseValue<SimulinkDataDictionary>, SimulinkDataDictionary> {

	/** {@inheritDoc} */
	@Override
	public List<SimulinkPhaseValue<SimulinkDataDictionary>> extract(ITokenElementContext fileContext) {
		return fileContext.getReferencedSimulinkDataDictionariesForModelFile().stream()
				.map(dictionary -> createValue(dictionary.getUniformPath(), dictionary.getUniformPath(), dictionary))
				.toList();
	}

	/** {@inheritDoc} */
	@Override
	public SimulinkPhaseValue<SimulinkDataDictionary> createValue(String uniformPath, String value,
			SimulinkDataDictionary additionalInformation) {
		return new SimulinkPhaseValue<>(uniformPath, value, additionalInformation);
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsAccessByValue() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.SIMULINK);
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.noneOf(ECheckParameter.class);
	}
}
