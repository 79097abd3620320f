/*
 * Immutable Jackson-bound record pairing a tracker item id with its version number.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record TrackerItemRevision(@JsonProperty int id, @JsonProperty int version) {

    @JsonCreator
    public TrackerItemRevision {
    }

}
