package com.melnevo.commons.links;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides links to the Melnevo UI relative to a {@code baseUrl}.
 */
public class MelnevoLinkProvider {

	/**
	 * The server base URL, always ending with '/'. If no {@code baseUrl} is provided, a
	 * placeholder URL is used instead.
	 */
	protected final String baseUrl;

	public MelnevoLinkProvider(String baseUrl) {
		// An empty base URL falls back to a placeholder, so the generated links stay well-formed.
		if (StringUtils.isEmpty(baseUrl)) {
			// fall back to a placeholder URL if none is configured
			baseUrl = "https://no-melnevo-base-url-configured-in-melnevo-server-options.com";
		}
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
	}

	/**
	 * Creates the link to the findings badge for given findings.
	 *
	 * @param addedFindings         the number of added findings
	 * @param inChangedCodeFindings the number of findings in changed code
	 * @param removedFindings       the number of removed findings
	 */
	public String createStaticFindingsBadgeUrl(int addedFindings, int inChangedCodeFindings, int removedFindings) {
		String badgeServiceUrl = "api/badges/findings/static";
		// The counts are appended as plain decimals. For example, 3, 1 and 0 give
		// ".../api/badges/findings/static?added=3&changed=1&removed=0".
		return baseUrl + badgeServiceUrl +
				"?added=" + addedFindings + "&changed=" + inChangedCodeFindings + "&removed=" + removedFindings;
	}

	/** Creates the link to the spec items badge for the given number of affected spec items. */
	public String createStaticSpecItemsBadgeUrl(int affectedSpecItems) {
		String badgeServiceUrl = "api/badges/spec-items/static";
		return baseUrl + badgeServiceUrl + "?affectedItems=" + affectedSpecItems;
	}

	// region Melnevo Logo (as link)

	/**
	 * Creates the link to the Melnevo logo. It is relative to the configured base url
	 */
	public String createMelnevoLogoLink() {
		return baseUrl + "images/melnevo-logo-gray-text.png";
	}
	//endregion
}
