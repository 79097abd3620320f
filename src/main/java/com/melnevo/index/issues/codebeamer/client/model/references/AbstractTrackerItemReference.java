package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemRevision;

/**
 * A reference between tracker items in an item's relations (one item's reference field names the other); its id is
 * that of the reference, which resolves like an association. The JSON property {@code type} names the direction.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(AbstractTrackerItemReference.Downstream.class),
		@JsonSubTypes.Type(AbstractTrackerItemReference.Upstream.class) })
public abstract class AbstractTrackerItemReference {

	/** The id of the reference. */
	@JsonProperty
	private int id;

	/** The item at the other end, with its version. */
	@JsonProperty
	private TrackerItemRevision itemRevision;

	/** Returns the id of the reference. */
	public int getId() {
		return id;
	}

	/** A reference of another item to this one. */
	@JsonTypeName("DownstreamTrackerItemReference")
	public static class Downstream extends AbstractTrackerItemReference {
	}

	/** A reference of this item to another one. */
	@JsonTypeName("UpstreamTrackerItemReference")
	public static class Upstream extends AbstractTrackerItemReference {
	}
}
