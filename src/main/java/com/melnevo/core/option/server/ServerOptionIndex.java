package com.melnevo.core.option.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the settings of the server instance (e.g. the GitHub application and organization descriptions), each as
 * a JSON value under its option name. The JSON is read into the option's classes through their fields.
 */
public class ServerOptionIndex extends IndexBase {

	/** Reads and writes the option values. */
	private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD,
			Visibility.ANY);

	/** Opens the index in the global storage system. */
	public ServerOptionIndex(GlobalStorageSystem storage) throws StorageException {
		super(storage.storageSystem().openStore("server-options"));
	}

	/** Sets the option with the given name to the given JSON value, which must be well-formed. */
	public void setOption(String name, String json) throws StorageException {
		try {
			MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new StorageException("The value of option " + name + " is no valid JSON: " + e.getOriginalMessage());
		}
		store.putWithString(name, StringUtils.stringToBytes(json));
	}

	/** Returns the value of the option with the given name read as the given type, or null if it is not set. */
	public <T> @Nullable T getOption(String name, TypeReference<T> type) throws StorageException {
		byte[] json = store.getWithString(name);
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(StringUtils.bytesToString(json), type);
		} catch (JsonProcessingException e) {
			throw new StorageException("The value of option " + name + " does not fit its type: "
					+ e.getOriginalMessage());
		}
	}
}
