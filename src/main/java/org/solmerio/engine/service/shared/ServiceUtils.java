package org.solmerio.engine.service.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Encodes the parts of service URLs. */
public final class ServiceUtils {

	/** Not instantiable. */
	private ServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Encodes the given string as one path segment of a URL (a slash is encoded too). */
	public static String encodePathSegment(String segment) {
		return encodeQueryParameter(segment).replace("+", "%20");
	}

	/** Encodes the given string as the value of a URL query parameter. */
	public static String encodeQueryParameter(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
