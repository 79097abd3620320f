package com.melnevo.index.issues.codebeamer.client.model.references;

/** Reference to a user. */
public class UserReference extends AbstractReference {
}
