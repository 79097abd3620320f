package org.solmerio.engine.service.shared.client;

import java.io.IOException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The format in which the body of a request is sent.
 *
 * @param <B> the type of the body
 */
public interface ISerializationFormat<B> {

	/** Returns the MIME type of the body. */
	String getMimeType();

	/** Writes the body. */
	String serialize(B body) throws IOException;

	/** Sends the body as JSON. */
	static <B> ISerializationFormat<B> toJson() {
		return create("application/json", JsonUtils::serializeToJSON);
	}

	/** Sends the body as XML that names the classes of its elements. */
	static <B> ISerializationFormat<B> toXml() {
		return create("application/xml", ServiceClientUtils::serializeToXml);
	}

	/** Sends the body as plain text. */
	static ISerializationFormat<String> asPlainText() {
		return create("text/plain", body -> body);
	}

	/** Returns the format of the given MIME type with the given writer. */
	private static <B> ISerializationFormat<B> create(String mimeType, FunctionWithException<B, String, IOException> writer) {
		return new ISerializationFormat<>() {
			/** {@inheritDoc} */
			@Override
			public String getMimeType() {
				return mimeType;
			}

			/** {@inheritDoc} */
			@Override
			public String serialize(B body) throws IOException {
				return writer.apply(body);
			}
		};
	}
}
