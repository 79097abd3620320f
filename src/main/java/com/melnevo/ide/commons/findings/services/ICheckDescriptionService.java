package com.melnevo.ide.commons.findings.services;

/** Shows check descriptions in the IDE. */
@FunctionalInterface
public interface ICheckDescriptionService {

	/** Shows the description of the check with the given name. */
	void showDescription(String checkName, String description);
}
