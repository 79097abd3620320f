package com.melnevo.index.resource;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/** The system include directories of a project's C/C++ compiler, per code scope; kept in the project's meta index. */
public class CppSystemIncludeDirectories implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The directories per code scope. */
	private final CodeScopeAware<List<String>> directoriesForAllCodeScopes;

	/** Constructor. */
	public CppSystemIncludeDirectories(CodeScopeAware<List<String>> directoriesForAllCodeScopes) {
		this.directoriesForAllCodeScopes = directoriesForAllCodeScopes;
	}

	/** Returns the directories per code scope. */
	public CodeScopeAware<List<String>> getDirectoriesForAllCodeScopes() {
		return directoriesForAllCodeScopes;
	}
}
