package com.melnevo.index.resource;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** The content of all analysis reports of a project, uploaded or imported, by report path. */
@Index(name = "report-content")
public class GeneralReportContentIndex extends ReportContentIndexBase {

	/** Creates the index on the given store. */
	public GeneralReportContentIndex(IStore store) {
		super(store);
	}
}
