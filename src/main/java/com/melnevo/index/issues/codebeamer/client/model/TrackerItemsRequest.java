/*
 * Jackson-bound request body carrying a list of tracker item references together with a type
 * string, both serialized as given.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerItemReference;

import java.util.List;

public record TrackerItemsRequest(@JsonProperty List<TrackerItemReference> items, @JsonProperty String type) {
    @JsonCreator
    public TrackerItemsRequest {
    }

}
