package com.melnevo.ide.eclipse.util.swt;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the SWT display. */
public final class DisplayUtils {

	/** Not instantiable. */
	private DisplayUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Runs the action on the display's UI thread, later, from any thread. */
	public static void asyncExec(Consumer<Display> action) {
		Display display = Display.getDefault();
		display.asyncExec(() -> action.accept(display));
	}
}
