package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.util.SimulinkCheckUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * The context of a Simulink model file, or of a data dictionary file (<code>.sldd</code>): it holds the model or the
 * dictionary read from the file and has no text, tokens or shallow entities. The data dictionary a model references
 * (parameter <code>DataDictionary</code>, a file in the model's folder) is read when first asked for.
 */
public class SimulinkElementContext extends TokenElementContext {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The model, <code>null</code> for a data dictionary file. */
	private final SimulinkModel model;

	/** The data dictionary, <code>null</code> for a model file. */
	private final SimulinkDataDictionary dataDictionary;

	/** The referenced data dictionaries that could be read, <code>null</code> until first asked for. */
	private List<SimulinkDataDictionary> referencedDataDictionaries;

	/** Reads the model, or for a <code>.sldd</code> file the data dictionary, from the file's content. */
	public SimulinkElementContext(String uniformPath, byte[] content) throws IOException, SimulinkModelBuildingException {
		super(uniformPath, ELanguage.SIMULINK, "");
		if (uniformPath.toLowerCase(Locale.ROOT).endsWith(".sldd")) {
			model = null;
			dataDictionary = SimulinkDataDictionaryBuilder.buildDataDictionary(uniformPath, content);
		} else {
			model = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath, content);
			dataDictionary = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		return Optional.ofNullable(model);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<SimulinkDataDictionary> getSimulinkDataDictionaryForDictionaryFile() {
		return Optional.ofNullable(dataDictionary);
	}

	/** {@inheritDoc} */
	@Override
	public List<SimulinkDataDictionary> getReferencedSimulinkDataDictionariesForModelFile() {
		if (referencedDataDictionaries == null) {
			referencedDataDictionaries = List.of();
			String name = model == null ? null : model.getParameter("DataDictionary");
			if (name != null && !name.isEmpty()) {
				String path = getUniformPath().substring(0, getUniformPath().lastIndexOf('/') + 1) + name;
				try {
					referencedDataDictionaries = List
							.of(SimulinkDataDictionaryBuilder.buildDataDictionary(path, Files.readAllBytes(Path.of(path))));
				} catch (IOException | SimulinkModelBuildingException e) {
					LOGGER.warn("Could not read data dictionary " + path + " of " + getUniformPath() + ": " + e);
				}
			}
		}
		return referencedDataDictionaries;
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
