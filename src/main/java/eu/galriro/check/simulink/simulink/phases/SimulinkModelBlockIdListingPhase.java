package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Lists the ids of the blocks of each model (the model's own id is its name), so that the file defining a model,
 * library or library block can be looked up by its id.
 */
public class SimulinkModelBlockIdListingPhase implements IGlobalExtractionPhase<SimulinkPhaseValue<Void>, Void> {

	/** {@inheritDoc} */
	@Override
	public List<SimulinkPhaseValue<Void>> extract(ITokenElementContext fileContext) {
		return fileContext.getSimulinkModelForModelFile()
				.map(model -> SimulinkUtils.listBlocksDepthFirst(model).stream().map(SimulinkBlock::getId)
						.map(id -> createValue(fileContext.getUniformPath(), id, null)).toList())
				.orElse(List.of());
	}

	/** {@inheritDoc} */
	@Override
	public SimulinkPhaseValue<Void> createValue(String uniformPath, String value, Void additionalInformation) {
		return new SimulinkPhaseValue<>(uniformPath, value, additionalInformation);
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsAccessByValue() {
		return true;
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
