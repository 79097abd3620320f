/*
 * Immutable Jackson-bound record of a label, with its creator as a user reference, its creation
 * time as a raw string, and hidden and private flags.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;

public record Label(@JsonProperty String createdAt, @JsonProperty UserReference createdBy,
                    @JsonProperty boolean hidden, @JsonProperty int id, @JsonProperty String name,
                    @JsonProperty boolean privateLabel) {
    @JsonCreator
    public Label {
    }
}
