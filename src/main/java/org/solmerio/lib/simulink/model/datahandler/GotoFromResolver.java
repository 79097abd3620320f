package org.solmerio.lib.simulink.model.datahandler;

import java.util.Locale;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Resolves the visibility of the tags of Goto blocks, which decides which From blocks see them. */
public final class GotoFromResolver {

	/** The visibility of a Goto block's tag (parameter <code>TagVisibility</code>). */
	public enum ETagVisibility {

		/** Visible in the Goto block's system only (the default). */
		LOCAL,

		/** Visible below the system of the matching Goto Tag Visibility block. */
		SCOPED,

		/** Visible in the whole model. */
		GLOBAL
	}

	/** Returns the tag visibility of a Goto block; {@link ETagVisibility#LOCAL} if it sets none. */
	public static ETagVisibility extractTagVisibility(SimulinkBlock gotoBlock) {
		String visibility = gotoBlock.getParameter("TagVisibility");
		if (visibility == null) {
			return ETagVisibility.LOCAL;
		}
		return ETagVisibility.valueOf(visibility.toUpperCase(Locale.ROOT));
	}

	/** Prevents instantiation. */
	private GotoFromResolver() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
