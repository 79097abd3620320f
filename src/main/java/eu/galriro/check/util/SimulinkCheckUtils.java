package eu.galriro.check.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.MdlFileParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.builder.SlxFileParser;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Utilities for checks on Simulink models. */
public final class SimulinkCheckUtils {

	/**
	 * Reads the model of a model file from its content, without loading the models and libraries it references.
	 * The content is a zip in the XML format (<code>.slx</code>), else the text format (<code>.mdl</code>).
	 */
	public static SimulinkModel parseModelFromByteArrayWithoutRelatedModels(String uniformPath, byte[] content)
			throws IOException, SimulinkModelBuildingException {
		if (content.length > 1 && content[0] == 'P' && content[1] == 'K') {
			return SimulinkModelBuilder.buildModel(uniformPath, SlxFileParser.parse(content));
		}
		return SimulinkModelBuilder.buildModel(uniformPath,
				MdlFileParser.parse(new String(content, StandardCharsets.UTF_8)));
	}

	/** Prevents instantiation. */
	private SimulinkCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
