package com.melnevo.index.issues.codebeamer.client.model.references;

/** Reference to the type of an association. */
public class AssociationTypeReference extends AbstractReference {
}
