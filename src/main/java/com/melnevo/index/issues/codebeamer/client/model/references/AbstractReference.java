package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Reference to a Codebeamer object by id and name; the JSON property {@code type} names the concrete reference class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(TrackerItemReference.class), @JsonSubTypes.Type(UserReference.class),
		@JsonSubTypes.Type(AssociationTypeReference.class), @JsonSubTypes.Type(ProjectReference.class) })
public abstract class AbstractReference {

	/** The id of the referenced object. */
	@JsonProperty
	private int id;

	/** The name of the referenced object. */
	@JsonProperty
	private String name;

	/** Returns the id of the referenced object. */
	public int getId() {
		return id;
	}

	/** Returns the name of the referenced object. */
	public String getName() {
		return name;
	}
}
