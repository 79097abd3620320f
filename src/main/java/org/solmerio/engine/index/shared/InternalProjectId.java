package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The id under which the server keeps a project's data; it does not change when the public id does. */
public final class InternalProjectId implements IProjectId {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private final String id;

	/** Creates the project id. */
	public InternalProjectId(String id) {
		CCSMAssert.isNotNull(id, "id");
		this.id = id;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof InternalProjectId projectId && id.equals(projectId.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/** Returns the id. */
	@Override
	public String toString() {
		return id;
	}
}
