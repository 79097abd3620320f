package com.melnevo.core.options;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.option.server.ServerOptionIndex;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The server option {@value #OPTION_NAME} ({@code true} or {@code false}): an instance in shadow mode runs beside
 * the productive one and sends nothing to the outside, such as webhooks.
 */
public final class ShadowModeOption {

	/** The name of the server option. */
	public static final String OPTION_NAME = "shadow-mode";

	/** Not instantiable. */
	private ShadowModeOption() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the instance runs in shadow mode; it does not if the option is not set. */
	public static boolean isShadowModeEnabled(GlobalStorageSystem storageSystem) throws StorageException {
		return Boolean.TRUE.equals(new ServerOptionIndex(storageSystem).getOption(OPTION_NAME,
				new TypeReference<Boolean>() {
				}));
	}
}
