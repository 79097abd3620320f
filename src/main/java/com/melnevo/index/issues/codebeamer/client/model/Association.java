/*
 * Immutable Jackson-bound record for one association between two tracker items, as fetched by id
 * in TrackerItemRelationsResult; each JSON property maps to the record component of the same name.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;
import com.melnevo.index.issues.codebeamer.client.model.references.AssociationTypeReference;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;

/**
 * The from and to endpoints are typed as the general AbstractReference, and createdAt is kept as a
 * raw string rather than parsed into a date type.
 */
public record Association(@JsonProperty int baselineId, @JsonProperty boolean biDirectionalPropagation,
                          @JsonProperty String createdAt, @JsonProperty UserReference createdBy,
                          @JsonProperty String description, @JsonProperty EDescriptionFormat descriptionFormat,
                          @JsonProperty AbstractReference from, @JsonProperty int id, @JsonProperty String name,
                          @JsonProperty boolean propagatingDependencies, @JsonProperty boolean propagatingSuspects,
                          @JsonProperty boolean reversePropagation, @JsonProperty AbstractReference to,
                          @JsonProperty AssociationTypeReference type, @JsonProperty String url) {
    @JsonCreator
    public Association {
    }
}
