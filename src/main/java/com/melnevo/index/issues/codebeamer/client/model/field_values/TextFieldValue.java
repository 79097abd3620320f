package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A field holding text. */
public class TextFieldValue extends AbstractFieldValue {

	/** The text. */
	@JsonProperty
	private String value;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return value;
	}
}
