package org.solmerio.engine.index.shared;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The id (or alias) under which users and clients address a project. */
public final class PublicProjectId implements IProjectId {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private final String id;

	/** Creates the project id. */
	public PublicProjectId(String id) {
		CCSMAssert.isNotNull(id, "id");
		this.id = id;
	}

	/** Returns the project ids for the given ids. */
	public static Set<PublicProjectId> of(Collection<String> ids) {
		return ids.stream().map(PublicProjectId::new).collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof PublicProjectId projectId && id.equals(projectId.id);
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
