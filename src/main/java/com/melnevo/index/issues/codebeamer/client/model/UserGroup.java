/*
 * Jackson-mapped user group with name, description, and creation and modification data; no method
 * of the class reads its fields.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;

@SuppressWarnings("UnusedVariable")
public class UserGroup {

    @JsonProperty
    String createdAt;

    @JsonProperty
    UserReference createdBy;

    @JsonProperty
    String description;

    @JsonProperty
    String modifiedAt;

    @JsonProperty
    UserReference modifiedBy;

    @JsonProperty
    String name;

}
