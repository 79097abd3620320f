package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;

import java.net.URI;

/** The Melnevo mapping stored for one IDE project. */
public interface ILegacyResourceMapping {

	/** Returns whether Melnevo is enabled. */
	boolean isMelnevoEnabled();

	/** Returns the server's URL, or <code>null</code>. */
	String getMelnevoServer();

	/** Returns the Melnevo project, or <code>null</code>. */
	String getMelnevoProject();

	/** Maps the path relative to the mapping root to a resource on the given server. */
	ResourceMappingResult map(URI serverUrl, ResourceReference mappingRoot, String relativePath);
}
