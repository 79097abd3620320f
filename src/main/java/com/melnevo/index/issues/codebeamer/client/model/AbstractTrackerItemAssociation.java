/*
 * Jackson-mapped association entry whose id TrackerItemRelationsResult uses to fetch the full
 * Association.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AbstractTrackerItemAssociation {
    @JsonProperty
    int id;

    @JsonProperty
    TrackerItemRevision itemRevision;

    @JsonProperty
    String type;
}
