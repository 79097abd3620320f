package org.solmerio.engine.service.shared.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.thoughtworks.xstream.XStream;

/** Creates the HTTP clients of service calls and converts their answers. */
public final class ServiceClientUtils {

	/** Writes and reads the XML of the legacy services, which names the classes of its elements. */
	private static final XStream XSTREAM = new XStream();

	static {
		XSTREAM.allowTypesByWildcard(new String[] { "org.solmerio.**", "com.melnevo.**", "eu.galriro.**" });
	}

	/** Not instantiable. */
	private ServiceClientUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns an HTTP client for the given server, with its timeout and, if a user is given, its credentials
	 * (basic authentication, sent with every request).
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails server) throws ServiceCallException {
		int timeoutMillis = server.getTimeoutSeconds() * 1000;
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom()
				.setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build());
		if (server.getUsername() != null) {
			String credentials = server.getUsername() + ":" + server.getPassword();
			builder.setDefaultHeaders(List.of(new BasicHeader(HttpHeaders.AUTHORIZATION,
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))));
		}
		return builder.build();
	}

	/** Returns the elements of the array as a list, which is empty for a <code>null</code> array. */
	public static <T> List<T> arrayToList(T[] array) {
		if (array == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(array));
	}

	/** Returns the elements of the array as a set, which is empty for a <code>null</code> array. */
	public static <T> Set<T> arrayToSet(T[] array) {
		return new HashSet<>(arrayToList(array));
	}

	/** Writes the object as XML that names the classes of its elements. */
	public static String serializeToXml(Object object) {
		return XSTREAM.toXML(object);
	}

	/** Reads an object from XML written by {@link #serializeToXml(Object)}. */
	public static Object deserializeFromXml(String xml) {
		return XSTREAM.fromXML(xml);
	}
}
