package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.phase.ITokenElementContext;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Lists the ids of the blocks of each model (the model's own id is its name), so that the file defining a model,
 * library or library block can be looked up by its id.
 */
public class SimulinkModelBlockIdListingPhase extends SimulinkPhaseBase<Void> {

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
	public boolean needsAccessByValue() {
		return true;
	}
}
