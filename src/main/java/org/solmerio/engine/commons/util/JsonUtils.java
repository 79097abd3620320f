package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/** Writes objects as JSON and reads them back, by their Jackson annotations. */
public final class JsonUtils {

	/** The mapper; it writes an {@link java.util.Optional} as its value, and ignores properties that are only written. */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Not instantiable. */
	private JsonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes the object as JSON. */
	public static String serializeToJSON(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads an object of the given type from JSON. */
	public static <T> T deserializeFromJSON(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	/** Reads a list of objects of the given type from JSON. */
	public static <T> List<T> deserializeListFromJSON(String json, Class<T> elementType) throws IOException {
		return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
	}
}
