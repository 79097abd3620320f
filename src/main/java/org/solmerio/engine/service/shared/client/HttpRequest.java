package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A request to a service and the format of its answer. A missing resource (HTTP 404) is answered with
 * <code>null</code>, which callers read as "old server" or "not found"; any other failure throws a
 * {@link ServiceCallException} that keeps the HTTP status.
 *
 * @param <T> the type of the answer
 */
public final class HttpRequest<T> {

	/** The request. */
	private final HttpRequestBase request;

	/** The format of the answer. */
	private final IDeserializationFormat<T> answerFormat;

	/** Constructor. */
	private HttpRequest(HttpRequestBase request, IDeserializationFormat<T> answerFormat) {
		this.request = request;
		this.answerFormat = answerFormat;
		if (answerFormat.getMimeType() != null) {
			request.setHeader(HttpHeaders.ACCEPT, answerFormat.getMimeType());
		}
	}

	/** Creates a GET request. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> answerFormat, String url) {
		return new HttpRequest<>(new HttpGet(url), answerFormat);
	}

	/** Creates a PUT request with the given body. */
	public static <B, T> HttpRequest<T> put(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> answerFormat, String url) throws ServiceCallException {
		return withBody(new HttpPut(url), bodyFormat, body, answerFormat);
	}

	/** Creates a POST request with the given body. */
	public static <B, T> HttpRequest<T> post(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> answerFormat, String url) throws ServiceCallException {
		return withBody(new HttpPost(url), bodyFormat, body, answerFormat);
	}

	/** Sets the body of the request. */
	private static <B, T> HttpRequest<T> withBody(HttpEntityEnclosingRequestBase request,
			ISerializationFormat<B> bodyFormat, B body, IDeserializationFormat<T> answerFormat)
			throws ServiceCallException {
		try {
			request.setEntity(new StringEntity(bodyFormat.serialize(body),
					ContentType.create(bodyFormat.getMimeType(), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new ServiceCallException("Could not write the body of " + request.getURI() + ": " + e.getMessage(), e);
		}
		return new HttpRequest<>(request, answerFormat);
	}

	/** Sends the request with an HTTP client for the given server. */
	public static <T> T with(ServerDetails server, HttpRequest<T> request) throws ServiceCallException {
		return withHttpClient(ServiceClientUtils.getHttpClient(server), request);
	}

	/**
	 * Sends the request with the given client, which is closed afterwards, and returns the answer, or
	 * <code>null</code> if the server does not know the resource (HTTP 404).
	 */
	public static <T> T withHttpClient(CloseableHttpClient client, HttpRequest<T> request) throws ServiceCallException {
		String call = request.request.getMethod() + " " + request.request.getURI();
		try (client; CloseableHttpResponse response = client.execute(request.request)) {
			int status = response.getStatusLine().getStatusCode();
			String content = "";
			if (response.getEntity() != null) {
				content = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			if (status >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new ServiceCallException(call + " failed with HTTP status " + status + " "
						+ response.getStatusLine().getReasonPhrase() + ": " + content, status);
			}
			return request.answerFormat.deserialize(content);
		} catch (IOException e) {
			throw new ServiceCallException(call + " failed: " + e.getMessage(), e);
		}
	}
}
