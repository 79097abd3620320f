package com.melnevo.commons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.version.Version;

/**
 * Version information returned by the <code>getApiInfo()</code> service calls.
 * <p>
 * The {@link ServiceApiInfo} should be JSON serializable by Jackson.
 */
public final class ServiceApiInfo {

	/** Name of the field containing the max API version. */
	private static final String MAX_API_VERSION_PROPERTY = "maxApiVersion";

	/** Name of the field containing the min API version. */
	private static final String MIN_API_VERSION_PROPERTY = "minApiVersion";

	/** Name of the field pointing to an admin contact if there is a mismatch. */
	private static final String ADMIN_CONTACT_PROPERTY = "adminContact";

	/** The maximum API version supported by the API. */
	@JsonProperty(MAX_API_VERSION_PROPERTY)
	private final Version maxApiVersion;

	/** The minimum API version supported by the API. */
	@JsonProperty(MIN_API_VERSION_PROPERTY)
	private final Version minApiVersion;

	/**
	 * The contact of the administrator in case of an error, or <code>null</code> if no
	 * admin information is known.
	 */
	@JsonProperty(ADMIN_CONTACT_PROPERTY)
	@Nullable
	private final String adminContact;

	/** Constructor for JSON parser. */
	@JsonCreator
	public ServiceApiInfo(@JsonProperty(MAX_API_VERSION_PROPERTY) Version maxApiVersion,
					@JsonProperty(MIN_API_VERSION_PROPERTY) Version minApiVersion,
					@JsonProperty(ADMIN_CONTACT_PROPERTY) String adminContact) {
		// Both version bounds are mandatory, so a payload without either field is rejected when it
		// is built. Only the admin contact may be null.
		Objects.requireNonNull(maxApiVersion);
		Objects.requireNonNull(minApiVersion);
		this.maxApiVersion = maxApiVersion;
		this.minApiVersion = minApiVersion;
		this.adminContact = adminContact;
	}

	public Version getMaxApiVersion() {
		return maxApiVersion;
	}

	public Version getMinApiVersion() {
		return minApiVersion;
	}

	/**
	 * The admin contact in case there is an error. It should be clearly communicated to
	 * the user that he or she should report this. If no admin contact is provided, the
	 * user can be told to contact his or her administrator.
	 */
	public Optional<String> getAdminContact() {
		// The nullable field is wrapped so that callers must handle a missing contact. equals and
		// hashCode still compare the raw field.
		return Optional.ofNullable(adminContact);
	}

	/** Returns true if the given required version is within the supported range. */
	public boolean isSupported(Version requiredVersion) {
		// The maximum is passed before the minimum. requiredVersion must be non-null because it is
		// the receiver.
		return requiredVersion.isSatisfied(maxApiVersion, minApiVersion);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ServiceApiInfo that = (ServiceApiInfo) o;
		// Objects.equals tolerates a null adminContact, so two infos that both lack a contact
		// compare equal.
		return Objects.equals(maxApiVersion, that.maxApiVersion) &&
				Objects.equals(minApiVersion, that.minApiVersion) &&
				Objects.equals(adminContact, that.adminContact);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, which keeps the two consistent.
		return Objects.hash(maxApiVersion, minApiVersion, adminContact);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
