package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The format in which a service answers and how its answer is read.
 *
 * @param <T> the type of the answer
 */
public interface IDeserializationFormat<T> {

	/** Returns the MIME type that the client accepts, or <code>null</code> if it accepts any. */
	String getMimeType();

	/** Reads the answer from the body of the response. */
	T deserialize(String content) throws IOException;

	/** Answers in JSON, read as an object of the given type. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> type) {
		return create("application/json", content -> JsonUtils.deserializeFromJSON(content, type));
	}

	/** Answers in JSON, read as a list of objects of the given type. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementType) {
		return create("application/json", content -> JsonUtils.deserializeListFromJSON(content, elementType));
	}

	/** Answers in XML, read as an object of the given type (the XML names the classes of its elements). */
	static <T> IDeserializationFormat<T> fromXml(Class<T> type) {
		return create("application/xml", content -> type.cast(ServiceClientUtils.deserializeFromXml(content)));
	}

	/** Answers in plain text, read as it is. */
	static IDeserializationFormat<String> asPlainText() {
		return create("text/plain", content -> content);
	}

	/** Answers in any text format, read as it is. */
	static IDeserializationFormat<String> asUnspecifiedPlainText() {
		return create(null, content -> content);
	}

	/** Returns the format of the given MIME type with the given reader. */
	private static <T> IDeserializationFormat<T> create(String mimeType, FunctionWithException<String, T, IOException> reader) {
		return new IDeserializationFormat<>() {
			/** {@inheritDoc} */
			@Override
			public String getMimeType() {
				return mimeType;
			}

			/** {@inheritDoc} */
			@Override
			public T deserialize(String content) throws IOException {
				return reader.apply(content);
			}
		};
	}
}
