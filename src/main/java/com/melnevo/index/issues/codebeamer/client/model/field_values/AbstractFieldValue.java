package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The value of a field of a tracker item; the JSON property {@code type} names the kind of value. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(TextFieldValue.class), @JsonSubTypes.Type(TableFieldValue.class) })
public abstract class AbstractFieldValue {

	/** The id of the field. */
	@JsonProperty
	private int fieldId;

	/** The name of the field. */
	@JsonProperty
	private String name;

	/** Returns the name of the field. */
	public String getName() {
		return name;
	}
}
