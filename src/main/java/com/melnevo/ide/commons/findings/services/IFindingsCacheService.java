package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;

/** Keeps the findings fetched for local resources, by branch, and shows them in the IDE. */
public interface IFindingsCacheService {

	/** Returns the cached findings of the resource on the branch, or <code>null</code> if none are cached. */
	List<Finding> getFindings(String branch, ResourceReference resource);

	/** Replaces the findings of the resource on the branch and shows them. */
	void updateFindings(String branch, ResourceReference resource, List<Finding> findings);
}
