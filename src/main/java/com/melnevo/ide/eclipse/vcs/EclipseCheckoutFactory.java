/*
 * Maps a resource to an SVN checkout of its Eclipse project. Subclipse is tried first, and
 * Subversive only when Subclipse yields nothing.
 */
package com.melnevo.ide.eclipse.vcs;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.vcs.subclipse.SubclipseCheckouts;
import com.melnevo.ide.eclipse.vcs.subversive.SubversiveCheckouts;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

/** Opens the Subclipse or Subversive checkout of a resource's project. */
public class EclipseCheckoutFactory implements ICheckoutFactory {

	/** {@inheritDoc} */
	@Override
	public Optional<ICheckout> open(IPhysicalResource resource) {
		// The cast assumes the IDE project wraps an Eclipse IProject. A resource without an IDE
		// project yields null here.
		IProject project = (IProject) resource.getIDEProject().map(IIDEProject::getProject).orElse(null);
		if (project == null || !project.isAccessible()) {
			return Optional.empty();
		}
		// The identity map widens the Subclipse optional to Optional<ICheckout>, so or() can chain
		// the Subversive optional.
		return SubclipseCheckouts.open(project).<ICheckout>map(checkout -> checkout)
				.or(() -> SubversiveCheckouts.open(project));
	}
}
