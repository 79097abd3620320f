package com.melnevo.index.resource.element_details;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The include search paths of a C/C++ file: as compiler options and resolved to the project's folders. */
public class IncludePathDetail implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The compiler options that give the include search paths. */
	private final ArrayList<String> includePathOptions;

	/** The include search paths as uniform paths of the project's folders. */
	private final ArrayList<String> resolvedIncludeSearchPaths;

	/** Constructor. */
	public IncludePathDetail(List<String> includePathOptions, List<String> resolvedIncludeSearchPaths) {
		this.includePathOptions = new ArrayList<>(includePathOptions);
		this.resolvedIncludeSearchPaths = new ArrayList<>(resolvedIncludeSearchPaths);
	}

	/** Returns the compiler options that give the include search paths. */
	public List<String> getIncludePathOptions() {
		return includePathOptions;
	}

	/** Returns the include search paths as uniform paths of the project's folders. */
	public List<String> getResolvedIncludeSearchPaths() {
		return resolvedIncludeSearchPaths;
	}
}
