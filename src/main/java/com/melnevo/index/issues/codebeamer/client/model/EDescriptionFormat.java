package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The markup of a Codebeamer description, named as in Codebeamer's JSON. */
public enum EDescriptionFormat {

	/** Plain text. */
	@JsonProperty("PlainText")
	PLAIN_TEXT,

	/** HTML. */
	@JsonProperty("Html")
	HTML,

	/** Wiki markup. */
	@JsonProperty("Wiki")
	WIKI
}
