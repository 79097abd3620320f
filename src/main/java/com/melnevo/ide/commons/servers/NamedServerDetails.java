package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.melnevo.commons.service.XmlSerializationUtils;
import com.melnevo.commons.service.client.ServerDetails;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Models a Melnevo server that is built of a symbolic (i.e. human readable) name and everything that is needed for
 * {@link ServerDetails}.
 */
public class NamedServerDetails extends ServerDetails {

	/**
	 * XML root that wraps the server list for serialize and deserialize.
	 */
	@XmlRootElement
	private static class NamedServerList {

		/**
		 * New format: each entry is written as a repeated element directly under the root, without
		 * a wrapping element.
		 */
		@XmlElement

		@JacksonXmlElementWrapper(useWrapping = false)
		private List<NamedServerDetails> details = new ArrayList<>();

		/**
		 * Legacy format reads entries from a wrapper element named "a". It stays null unless that
		 * element is present in the input.
		 */
		@XmlElementWrapper(name = "a")
		private List<NamedServerDetails> legacyDetails;

		@JsonCreator
		public NamedServerList() {
		}

		/**
		 * Used for serialization, so only details is filled and legacyDetails stays null.
		 */
		private NamedServerList(List<NamedServerDetails> serverDetails) {
			details = serverDetails;
		}

		public List<NamedServerDetails> getDetails() {
			// If the input has the legacy wrapper, it takes precedence over entries in the new
			// format.
			if (legacyDetails != null) {
				return legacyDetails;
			}
			return details;
		}

	}

	private final String symbolicName;

	private final boolean trustAllCertificates;

	/** Whether the server is used; a disabled server stays configured but is not asked ("enabled" in the XML). */
	private boolean enabled = true;

	/**
	 * Constructor.
	 *
	 * @param symbolicName
	 *            the technically unique identifier for the server. it can set by the user and is typically
	 *            human-readable.
	 * @param url
	 *            the url of the server.
	 * @param username
	 *            may be null if no authentication is to be done.
	 * @param accessKey
	 *            may be null if no authentication is to be done.
	 */
	public NamedServerDetails(String symbolicName, String url, String username, String accessKey) {
		this(symbolicName, url, username, accessKey, false);
	}

	/**
	 * Constructor.
	 *
	 * @param symbolicName
	 *            the technically unique identifier for the server. it can set by the user and is typically
	 *            human-readable.
	 * @param url
	 *            the url of the server.
	 * @param username
	 *            may be null if no authentication is to be done.
	 * @param accessKey
	 *            may be null if no authentication is to be done.
	 * @param trustAllCertificates
	 *            A flag indicating whether all server certificates are trusted for this server or not.
	 */
	public NamedServerDetails(String symbolicName, String url, String username, String accessKey,
							  boolean trustAllCertificates) {
		super(url, username, accessKey);
		this.symbolicName = symbolicName;
		this.trustAllCertificates = trustAllCertificates;
	}

	/**
	 * Constructor used by Jackson.
	 *
	 * @param symbolicName
	 *            the technically unique identifier for the server. it can set by the user and is typically
	 *            human-readable.
	 * @param url
	 *            the url of the server.
	 * @param username
	 *            may be null if no authentication is to be done.
	 * @param accessKey
	 *            may be null if no authentication is to be done.
	 * @param timeOutSeconds
	 *            the timeout in seconds.
	 * @param trustAllCertificates
	 *            A flag indicating whether all server certificates are trusted for this server or not.
	 */
	@JsonCreator
	public NamedServerDetails(@JsonProperty("symbolicName") String symbolicName, @JsonProperty("url") String url,
							  @JsonProperty("username") String username, @JsonProperty("password") String accessKey,
							  @JsonProperty("timeoutSeconds") int timeOutSeconds,
							  @JsonProperty("trustAllCertificates") boolean trustAllCertificates) {
		// The JSON property "password" is bound to the access key.
		super(url, username, accessKey, timeOutSeconds);
		this.symbolicName = symbolicName;
		this.trustAllCertificates = trustAllCertificates;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	@Override
	public NamedServerDetails withTimeOut(int timeOutSeconds) {
		// Returns a new instance that copies every field, including the trust flag, and changes
		// only the timeout.
		NamedServerDetails copy = new NamedServerDetails(getSymbolicName(), getUrl(), getUsername(), getPassword(),
				timeOutSeconds, isTrustAllCertificates());
		copy.setEnabled(isEnabled());
		return copy;
	}

	@Override
	public String toString() {
		// Only the symbolic name is returned, so neither URL nor credentials appear.
		return symbolicName;
	}

	/** Returns whether the server is used. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Sets whether the server is used. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Returns whether trust all certificates is enabled for these server details. */
	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	/**
	 * Equality and hash depend only on the symbolic name. Two entries with the same name but
	 * different URL, credentials, timeout or trust flag are equal, and a null name throws
	 * NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NamedServerDetails) {
			return ((NamedServerDetails) o).getSymbolicName().equals(symbolicName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}

	/** Creates an XML representation of the given details. */
	public static String serialize(List<NamedServerDetails> serverDetails) {
		return XmlSerializationUtils.serializeToXML(new NamedServerList(serverDetails));
	}

	/** Reads details from an XML representation. */
	public static List<NamedServerDetails> deserialize(String serversXml) throws IOException {
		// Returns the legacy list when the XML uses the old wrapper, otherwise the new-format
		// list.
		return XmlSerializationUtils.deserializeFromXML(serversXml, NamedServerList.class).getDetails();
	}

	/** Converts this server details into {@link AuthenticationInfo}. */
	public AuthenticationInfo asAuthenticationInfo() {
		// The trust flag is carried over along with the credentials.
		return new AuthenticationInfo(getUsername(), getPassword(), isTrustAllCertificates());
	}

}
