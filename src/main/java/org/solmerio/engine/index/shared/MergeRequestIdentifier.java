package org.solmerio.engine.index.shared;

/** The id of a merge request in its repository. */
public class MergeRequestIdentifier {

	/** The id. */
	private final String id;

	/** Constructor. */
	public MergeRequestIdentifier(String id) {
		this.id = id;
	}

	/** Returns the id. */
	@Override
	public String toString() {
		return id;
	}
}
