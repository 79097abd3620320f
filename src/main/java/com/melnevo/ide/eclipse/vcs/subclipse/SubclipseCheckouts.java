package com.melnevo.ide.eclipse.vcs.subclipse;

import com.melnevo.ide.eclipse.util.team.RepositoryProviderUtils;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

/** Utility methods for handling Subclipse-repositories */
public class SubclipseCheckouts {

	/**
	 * The nature id Subclipse registers for shared projects. A project shared through any other
	 * provider id makes open return an empty Optional.
	 */
	private static final String TEAM_PROVIDER_ID = "org.tigris.subversion.subclipse.core.svnnature";

	/**
	 * Checks if given projects is managed by Subclipse and if it has a
	 * {@link SVNTeamProvider} on it. Returns a {@link SubclipseCheckout}
	 * providing access to the {@link ISVNLocalResource}s.
	 */
	public static Optional<SubclipseCheckout> open(IProject project) {
		// Only projects carrying this provider get a checkout. All others yield empty.
		if (RepositoryProviderUtils.hasRepositoryProvider(project, TEAM_PROVIDER_ID)) {
			return Optional.of(new SubclipseCheckout(project));
		}
		return Optional.empty();
	}

}
