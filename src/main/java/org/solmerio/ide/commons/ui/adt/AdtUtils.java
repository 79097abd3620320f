package org.solmerio.ide.commons.ui.adt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Tells resources of ABAP Development Tools (ADT) projects apart. */
public final class AdtUtils {

	/** The nature of ADT's ABAP projects. */
	private static final String ADT_NATURE = "com.sap.adt.abapnature";

	/** Not instantiable. */
	private AdtUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the resource lies in an open ADT project. */
	public static boolean isAdtResource(IResource resource) throws CoreException {
		IProject project = resource.getProject();
		return project != null && project.isOpen() && project.hasNature(ADT_NATURE);
	}

	/** Returns whether the project is an open ADT project; <code>false</code> if its natures cannot be read. */
	public static boolean isAdtProject(IProject project) {
		try {
			return isAdtResource(project);
		} catch (CoreException e) {
			return false;
		}
	}
}
