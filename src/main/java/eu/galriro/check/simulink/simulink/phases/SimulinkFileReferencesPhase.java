package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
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
public class SimulinkFileReferencesPhase implements IGlobalExtractionPhase<SimulinkPhaseValue<Void>, Void> {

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

	/** {@inheritDoc} */
	@Override
	public SimulinkPhaseValue<Void> createValue(String uniformPath, String value, Void additionalInformation) {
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
