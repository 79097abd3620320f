package com.melnevo.ide.eclipse.util.team;

import org.eclipse.core.resources.IProject;
import org.eclipse.team.core.RepositoryProvider;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the team providers of projects. */
public final class RepositoryProviderUtils {

	/** Not instantiable. */
	private RepositoryProviderUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the project is shared with the team provider of the given ID. */
	public static boolean hasRepositoryProvider(IProject project, String providerId) {
		return RepositoryProvider.getProvider(project, providerId) != null;
	}
}
