package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/** A {@link File} whose path is canonical: absolute, without "." or ".." and with symbolic links resolved. */
public class CanonicalFile extends File {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the canonical form of the given file. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}
}
