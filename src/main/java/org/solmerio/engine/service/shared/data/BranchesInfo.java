package org.solmerio.engine.service.shared.data;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The active branches of a project and its default branch. */
public class BranchesInfo {

	/** The names of the active branches. */
	private final List<String> activeBranchNames;

	/** The name of the default branch. */
	private final String defaultBranchName;

	/** Constructor. */
	@JsonCreator
	public BranchesInfo(@JsonProperty("activeBranchNames") List<String> activeBranchNames,
			@JsonProperty("defaultBranchName") String defaultBranchName) {
		this.activeBranchNames = new ArrayList<>(activeBranchNames);
		this.defaultBranchName = defaultBranchName;
	}

	/** Returns the names of the active branches. */
	public List<String> getActiveBranchNames() {
		return activeBranchNames;
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}
}
