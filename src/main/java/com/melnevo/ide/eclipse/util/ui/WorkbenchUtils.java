package com.melnevo.ide.eclipse.util.ui;

import java.util.Optional;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the workbench. */
public final class WorkbenchUtils {

	/** Not instantiable. */
	private WorkbenchUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the active part of the active window, if any. */
	public static Optional<IWorkbenchPart> getActiveWorkbenchPart() {
		return Optional.ofNullable(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
				.map(IWorkbenchWindow::getActivePage).map(IWorkbenchPage::getActivePart);
	}
}
