/*
 * Jackson-serialized request body pairing markup text with the id of its rendering context.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MarkupRequest {

    /**
     * Constant, so every request renders in a tracker item context.
     */
    @JsonProperty
    private final String renderingContextType = "TRACKER_ITEM";

    @JsonProperty
    private final String markup;

    @JsonProperty
    private final int contextId;

    public MarkupRequest(String markup, int contextId) {
        this.markup = markup;
        this.contextId = contextId;
    }
}
