package org.solmerio.engine.commons.findings.location;

import java.io.Serial;
import java.util.Objects;

/** A part of an element named by a qualified name, e.g. a block of a Simulink model. */
public class QualifiedNameLocation extends ElementLocation {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The qualified name of the part. */
	private final String qualifiedName;

	/** Constructor. */
	public QualifiedNameLocation(String uniformPath, String qualifiedName) {
		super(uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Returns the qualified name of the part. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Locations are equal if path and qualified name are. */
	@Override
	public boolean equals(Object other) {
		return super.equals(other) && qualifiedName.equals(((QualifiedNameLocation) other).qualifiedName);
	}

	/** Hashes path and qualified name. */
	@Override
	public int hashCode() {
		return Objects.hash(getUniformPath(), qualifiedName);
	}

	/** Returns e.g. <code>model.mdl:Root/Sub/Block</code>. */
	@Override
	public String toString() {
		return getUniformPath() + ":" + qualifiedName;
	}
}
