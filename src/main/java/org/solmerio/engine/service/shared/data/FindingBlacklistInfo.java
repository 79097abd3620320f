package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Marks a finding as false positive or tolerated. */
public class FindingBlacklistInfo {

	/** The id of the finding. */
	private final String findingId;

	/** The kind of blacklisting, or <code>null</code> for servers that know only one. */
	private final EFindingBlacklistType type;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId,
			@JsonProperty("type") EFindingBlacklistType type) {
		this.findingId = findingId;
		this.type = type;
	}

	/** Returns the id of the finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the kind of blacklisting. */
	public EFindingBlacklistType getType() {
		return type;
	}

	/** Returns a copy with the given kind of blacklisting. */
	public FindingBlacklistInfo cloneWithNewType(EFindingBlacklistType newType) {
		return new FindingBlacklistInfo(findingId, newType);
	}
}
