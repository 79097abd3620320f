package com.melnevo.index.issues.codebeamer.client.model.references;

/** Reference to a tracker item. */
public class TrackerItemReference extends AbstractReference {
}
