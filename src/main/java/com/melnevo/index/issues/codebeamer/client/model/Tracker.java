package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.ProjectReference;

/**
 * Deserialized information from Codebeamer about an issue tracker inside a project.
 */
@SuppressWarnings("UnusedVariable")
public class Tracker {

    @JsonProperty
    private int id;

    @JsonProperty("project")
    private ProjectReference projectReference;

    /**
     * Throws NullPointerException if the response had no project field, because projectReference
     * then stays null.
     */
    public int getProjectId() {
        return projectReference.getId();
    }

}
