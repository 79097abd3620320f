package com.melnevo.ide.client.adt;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;

import java.net.URI;

/** A successful mapping of a resource of an ADT project; its uniform path comes from the ADT URI mapping. */
public class SuccessfullAdtResourceMappingResult extends ResourceMappingResult {

	/** Constructor. */
	public SuccessfullAdtResourceMappingResult(URI serverUrl, String project) {
		super(null, serverUrl, project, null);
	}
}
