package com.melnevo.ide.commons.vcs;

import java.net.URI;

/** A revision of a local checkout and the repository it comes from. */
public class RevisionDescriptor {

	/** The revision. */
	private final String revision;

	/** The URI of the repository, or <code>null</code> if unknown. */
	private final URI repositoryUri;

	/** Constructor. */
	public RevisionDescriptor(String revision, URI repositoryUri) {
		this.revision = revision;
		this.repositoryUri = repositoryUri;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the URI of the repository, or <code>null</code> if unknown. */
	public URI getRepositoryUri() {
		return repositoryUri;
	}
}
