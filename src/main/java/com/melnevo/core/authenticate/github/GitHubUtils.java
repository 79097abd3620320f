package com.melnevo.core.authenticate.github;

import java.net.URI;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for GitHub servers and accounts. */
public final class GitHubUtils {

	/** Not instantiable. */
	private GitHubUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the base URL of the REST API of the GitHub server at the given URL: {@code https://api.github.com} for
	 * github.com, else the server URL followed by {@code /api/v3} (as on GitHub Enterprise servers).
	 */
	public static String getApiBaseUrl(String serverUrl) {
		String url = serverUrl.replaceAll("/+$", "");
		if ("github.com".equalsIgnoreCase(URI.create(url).getHost())) {
			return "https://api.github.com";
		}
		return url + "/api/v3";
	}

	/**
	 * Splits a full name into first and last name at the last space; a name without space is a first name, and no
	 * name gives two empty strings.
	 */
	public static Pair<String, String> parseFullName(String name) {
		String fullName = StringUtils.emptyIfNull(name).trim();
		int lastSpace = fullName.lastIndexOf(' ');
		if (lastSpace < 0) {
			return new Pair<>(fullName, "");
		}
		return new Pair<>(fullName.substring(0, lastSpace).trim(), fullName.substring(lastSpace + 1));
	}
}
