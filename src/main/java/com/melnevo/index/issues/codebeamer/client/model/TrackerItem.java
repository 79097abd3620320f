package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Deserialized Codebeamer tracker item (e.g. a requirement or bug); other fields of the JSON are ignored. */
public record TrackerItem(@JsonProperty int id, @JsonProperty String name, @JsonProperty String description,
		@JsonProperty EDescriptionFormat descriptionFormat, @JsonProperty int version) {

	/** Annotated so Jackson binds the components through the canonical constructor. */
	@JsonCreator
	public TrackerItem {
	}
}
