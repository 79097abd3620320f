package com.melnevo.index.dependencies.python;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A declaration of a root path of Python packages.
 *
 * @param rootUniformPath              the uniform path of the package root
 * @param declaringManifestUniformPath the uniform path of the originating manifest file
 */
@IndexValueClass
public record PythonPackageDeclaration(
		UniformPath rootUniformPath,
		UniformPath declaringManifestUniformPath
) implements Serializable {
	/**
	 * Declarations are persisted as index values, so changing this value makes stored declarations
	 * unreadable.
	 */
	@Serial
	private static final long serialVersionUID = 1L;
}
