package org.solmerio.engine.index.shared;

import java.io.Serial;

import org.solmerio.engine.commons.findings.DetachedFinding;

/** A finding as the findings index holds it. */
public class IndexFinding extends DetachedFinding {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Creates the index's finding for the given finding. */
	public IndexFinding(DetachedFinding finding) {
		super(finding.getMessage(), finding.getLocation(), finding.getProperties(), finding.getSiblingLocations());
	}
}
