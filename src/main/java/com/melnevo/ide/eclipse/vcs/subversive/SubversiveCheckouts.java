package com.melnevo.ide.eclipse.vcs.subversive;

import com.melnevo.ide.eclipse.util.team.RepositoryProviderUtils;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

/**
 * Entry point to checkouts handled by Subversive. In this case the projects
 * need to be shared with a Subversion {@link RepositoryProvider}.
 */
public class SubversiveCheckouts {

	/**
	 * If the given project is handles by Subversive as a checkout (provider is set on
	 * the project), this method returns a {@link SubversiveCheckout}.
	 */
	public static Optional<SubversiveCheckout> open(IProject project) {
		// Subversive has its own nature id, separate from Subclipse's. The two entry points
		// therefore never open a project for the same provider id.
		if (RepositoryProviderUtils.hasRepositoryProvider(project, "org.eclipse.team.svn.core.svnnature")) {
			return Optional.of(new SubversiveCheckout(project));
		}
		return Optional.empty();
	}

}
