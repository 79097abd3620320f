package com.melnevo.index.external.input;

import com.melnevo.index.resource.SimulinkModelInfoIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Corrects the locations of findings in Simulink models: a block's qualified name starts with the name of its model,
 * which may lie elsewhere than the path the report gives (e.g. a referenced model).
 */
public final class SimulinkFindingLocationAdjuster {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Not instantiable. */
	private SimulinkFindingLocationAdjuster() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the location in the model that the qualified name's first segment names, if the index knows that model
	 * under another path; else the location itself.
	 */
	public static ElementLocation correctSimulinkLocation(QualifiedNameLocation location,
			SimulinkModelInfoIndex modelInfoIndex) {
		String qualifiedName = location.getQualifiedName();
		String modelName = qualifiedName.split("/", 2)[0];
		try {
			String modelPath = modelInfoIndex.getModelPath(modelName);
			if (modelPath != null && !modelPath.equals(location.getUniformPath())) {
				return new QualifiedNameLocation(modelPath, qualifiedName);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not look up the Simulink model {}", modelName, e);
		}
		return location;
	}
}
