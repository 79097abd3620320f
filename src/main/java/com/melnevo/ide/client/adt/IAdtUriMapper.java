package com.melnevo.ide.client.adt;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

/** Maps the ADT REST URI of an ABAP object to its Melnevo path. */
interface IAdtUriMapper {

	/** Returns the Melnevo path, or empty if this mapper does not cover the URI. */
	Optional<String> map(String adtRestResourceUri, IProject project);
}
