package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ICheckContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Resolves what a model references to files, through the results of the {@link SimulinkFileReferencesPhase} (what
 * each model references) and the {@link SimulinkModelBlockIdListingPhase} (which file defines a model or library).
 */
public class SimulinkCheckFileReferencesResolver {

	/** The context of the check. */
	private final ICheckContext context;

	/** Constructor. */
	public SimulinkCheckFileReferencesResolver(ICheckContext context) {
		this.context = context;
	}

	/**
	 * Returns the data dictionaries the model uses: those it references and those that the models and libraries it
	 * references (directly or not) reference. A dictionary is referenced by file name and lies in the folder of the
	 * referencing model; the given lookup (the result of the {@link SimulinkDataDictionaryLoadingPhase}) yields the
	 * loaded dictionaries by path.
	 */
	public List<SimulinkDataDictionary> getSimulinkDataDictionariesForModel(SimulinkModel model,
			Function<String, List<SimulinkPhaseValue<SimulinkDataDictionary>>> dictionariesByPath) {
		Function<String, List<SimulinkPhaseValue<Void>>> referencesByPath = context
				.accessPhaseResult(SimulinkFileReferencesPhase.class);
		Function<String, List<SimulinkPhaseValue<?>>> filesByBlockId = context
				.accessPhaseInvertedResult(SimulinkModelBlockIdListingPhase.class);
		List<SimulinkDataDictionary> dictionaries = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		Deque<String> modelPaths = new ArrayDeque<>(List.of(model.getUniformPath()));
		while (!modelPaths.isEmpty()) {
			String modelPath = modelPaths.pop();
			if (!visited.add(modelPath)) {
				continue;
			}
			String folder = modelPath.substring(0, modelPath.lastIndexOf('/') + 1);
			for (SimulinkPhaseValue<Void> reference : referencesByPath.apply(modelPath)) {
				if (reference.getValue().endsWith(".sldd")) {
					dictionariesByPath.apply(folder + reference.getValue())
							.forEach(value -> dictionaries.add(value.getAdditionalInformation()));
				} else {
					filesByBlockId.apply(reference.getValue()).forEach(file -> modelPaths.add(file.getUniformPath()));
				}
			}
		}
		return dictionaries;
	}
}
