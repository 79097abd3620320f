package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.phase.ITokenElementContext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts what each model references: its data dictionary (parameter <code>DataDictionary</code>, a file name), the
 * models its Model blocks reference (<code>ModelName</code>) and the libraries its library links use (the first part
 * of <code>SourceBlock</code> or <code>ReferenceBlock</code>).
 */
public class SimulinkFileReferencesPhase extends SimulinkPhaseBase<Void> {

	/** {@inheritDoc} */
	@Override
	public List<SimulinkPhaseValue<Void>> extract(ITokenElementContext fileContext) {
		SimulinkModel model = fileContext.getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return List.of();
		}
		Set<String> references = new LinkedHashSet<>();
		if (model.getParameter("DataDictionary") != null) {
			references.add(model.getParameter("DataDictionary"));
		}
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (block.isOfType("ModelReference") && block.getParameter("ModelName") != null) {
				references.add(block.getParameter("ModelName").replaceAll("\\.(slx|mdl)$", ""));
			}
			String linkedBlock = block.getDeclaredParameter(
					block.getDeclaredParameter("SourceBlock") != null ? "SourceBlock" : "ReferenceBlock");
			if (linkedBlock != null) {
				references.add(linkedBlock.split("(?<!/)/(?!/)", 2)[0]);
			}
		}
		return references.stream().map(reference -> createValue(fileContext.getUniformPath(), reference, null))
				.toList();
	}
}
