package com.melnevo.index.issues.codebeamer.client.model.references;

/** Reference to a project. */
public class ProjectReference extends AbstractReference {
}
