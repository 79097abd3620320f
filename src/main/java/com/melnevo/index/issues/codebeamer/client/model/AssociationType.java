/*
 * Immutable Jackson-bound record describing one association type by its id, name and description.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record AssociationType(@JsonProperty String description, @JsonProperty int id,
                              @JsonProperty String name) {
    @JsonCreator
    public AssociationType {
    }
}
