package com.melnevo.index.resource;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The uniform path of each Simulink model of a project by model name. The Simulink analysis that fills it is
 * missing.
 */
@Index(name = "simulink-model-info")
public class SimulinkModelInfoIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform path of the model with the given name, or null if there is none. */
	public @Nullable String getModelPath(String modelName) throws StorageException {
		byte[] value = store.getWithString(modelName);
		return value == null ? null : StringUtils.bytesToString(value);
	}
}
