package com.melnevo.core.analysis.trigger;

import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Hands out the folder where a running trigger may put temporary files. */
public class TempFileFactory {

	/** The folder for temporary files. */
	private final CanonicalFile temporaryDirectory;

	/** Creates the factory for the given folder, which must exist. */
	public TempFileFactory(CanonicalFile temporaryDirectory) {
		this.temporaryDirectory = temporaryDirectory;
	}

	/** Returns the folder for temporary files. */
	public CanonicalFile getTemporaryDirectory() {
		return temporaryDirectory;
	}
}
