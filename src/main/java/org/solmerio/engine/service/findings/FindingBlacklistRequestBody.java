package org.solmerio.engine.service.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The body of a request that adds findings to the false-positive or tolerated list. */
public class FindingBlacklistRequestBody {

	/** The blacklisting that applies to all findings. */
	private final FindingBlacklistInfo blacklistInfo;

	/** The ids of the findings. */
	private final List<String> findingIds;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistRequestBody(@JsonProperty("blacklistInfo") FindingBlacklistInfo blacklistInfo,
			@JsonProperty("findingIds") List<String> findingIds) {
		this.blacklistInfo = blacklistInfo;
		this.findingIds = new ArrayList<>(findingIds);
	}

	/** Returns the blacklisting that applies to all findings. */
	public FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}

	/** Returns the ids of the findings. */
	public List<String> getFindingIds() {
		return findingIds;
	}
}
