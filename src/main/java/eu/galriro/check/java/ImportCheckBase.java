package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;

/** Base class of checks that process the import declarations (static ones included) of a Java file. */
public abstract class ImportCheckBase extends EntityCheckBase {

	/** Selects the top-level import entities. */
	@Override
	protected String getXPathSelectionString() {
		return "/META[subtype('import') or subtype('static import')]";
	}
}
