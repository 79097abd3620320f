/*
 * Base of the phases that extract values from Simulink models: subclasses supply extract, and each
 * value holds its file's uniform path, a string key and an optional payload.
 */
package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

/** Base class of the Simulink phases: they run on Simulink models and extract {@link SimulinkPhaseValue}s. */
public abstract class SimulinkPhaseBase<I> implements IGlobalExtractionPhase<SimulinkPhaseValue<I>, I> {

	/** {@inheritDoc} */
	@Override
	public SimulinkPhaseValue<I> createValue(String uniformPath, String value, I additionalInformation) {
		return new SimulinkPhaseValue<>(uniformPath, value, additionalInformation);
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsAccessByValue() {
		// Only the block id listing phase overrides this with true; the other phases keep false.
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
