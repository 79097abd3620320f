package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.ResourceReference;

import java.net.URI;
import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates {@link ResourceReference}s of Eclipse resources. */
public final class ResourceReferences {

	/** Not instantiable. */
	private ResourceReferences() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the reference to the resource's location, or empty if it has none. */
	public static Optional<ResourceReference> fromIResource(IResource resource) {
		URI location = resource.getLocationURI();
		if (location == null) {
			return Optional.empty();
		}
		if (resource instanceof IContainer) {
			return Optional.of(ResourceReference.forFolder(location));
		}
		return Optional.of(ResourceReference.forFile(location));
	}
}
