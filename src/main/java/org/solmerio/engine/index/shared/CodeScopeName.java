package org.solmerio.engine.index.shared;

import java.io.Serial;
import java.io.Serializable;

/**
 * The name of a code scope: a part of a project's code that is configured on its own.
 *
 * @param name
 *            the name
 */
public record CodeScopeName(String name) implements Serializable {

	/** The code scope of a project that defines none. */
	public static final CodeScopeName DEFAULT = new CodeScopeName("Default");

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;
}
