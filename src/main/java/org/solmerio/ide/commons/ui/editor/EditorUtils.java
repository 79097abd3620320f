package org.solmerio.ide.commons.ui.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for editors. */
public final class EditorUtils {

	/** Not instantiable. */
	private EditorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the workspace file that the editor input shows, or <code>null</code>. */
	public static IFile getEditorFile(IEditorInput input) {
		return input.getAdapter(IFile.class);
	}
}
