package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.util.SimulinkCheckUtils;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * The context of a Simulink model file: it holds the model read from the file and has no text, tokens or shallow
 * entities.
 */
public class SimulinkElementContext extends TokenElementContext {

	/** The model. */
	private final SimulinkModel model;

	/** Reads the model from the file's content. */
	public SimulinkElementContext(String uniformPath, byte[] content) throws IOException, SimulinkModelBuildingException {
		super(uniformPath, ELanguage.SIMULINK, "");
		model = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath, content);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		return Optional.of(model);
	}

	/** A model has no tokens. */
	@Override
	public UnmodifiableList<IToken> getTokens(ECodeViewOption view) {
		return CollectionUtils.emptyList();
	}

	/** A model has no shallow entities. */
	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) {
		return CollectionUtils.emptyList();
	}
}
