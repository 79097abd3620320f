package com.melnevo.index.resource;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;

/** Finds the project file that an include directive names, among the uniform paths of the project's files. */
public class FileIncludeLookup {

	/** The uniform paths of the project's files. */
	private final Set<String> uniformPaths;

	/** Creates the lookup among the given uniform paths. */
	public FileIncludeLookup(Set<String> uniformPaths) {
		this.uniformPaths = uniformPaths;
	}

	/**
	 * Resolves the include as a C compiler does: relative to the including file's folder, then relative to each
	 * include search path in turn (for {@code #include_next}, only the search paths after the one that holds the
	 * including file). Returns the uniform path of the first candidate that is a project file.
	 *
	 * @param ignoreCase
	 *            whether file names are compared ignoring case (as on Windows)
	 */
	public Optional<String> resolveIncludeToUniformPathWithCStandardLookup(IncludeDirective includeDirective,
			String includingUniformPath, List<String> includeSearchPaths, boolean ignoreCase) {
		String includedName = includeDirective.getIncludedFilePath();
		List<String> candidates = new ArrayList<>();
		if (!includeDirective.isIncludeNext()) {
			candidates.add(UniformPathUtils.getParentPath(includingUniformPath));
		}
		boolean afterIncludingSearchPath = !includeDirective.isIncludeNext();
		for (String searchPath : includeSearchPaths) {
			if (afterIncludingSearchPath) {
				candidates.add(searchPath);
			}
			afterIncludingSearchPath |= includingUniformPath
					.startsWith(UniformPathUtils.cleanPath(searchPath) + UniformPathUtils.SEPARATOR);
		}
		for (String folder : candidates) {
			String candidate = UniformPathUtils.cleanPath(folder + UniformPathUtils.SEPARATOR + includedName);
			Optional<String> match = uniformPaths.stream().filter(path -> ignoreCase ? path.equalsIgnoreCase(candidate)
					: path.equals(candidate)).findFirst();
			if (match.isPresent()) {
				return match;
			}
		}
		return Optional.empty();
	}

	/**
	 * Resolves the include by the end of the project's file paths: among the files whose path ends with the included
	 * name, the one that shares the longest folder prefix with the including file (the first by path on a tie).
	 */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(IncludeDirective includeDirective,
			String includingUniformPath) {
		String includedName = UniformPathUtils.cleanPath(includeDirective.getIncludedFilePath())
				.toLowerCase(Locale.ROOT);
		return uniformPaths.stream().filter(path -> {
			String lowerCasePath = path.toLowerCase(Locale.ROOT);
			return lowerCasePath.equals(includedName)
					|| lowerCasePath.endsWith(UniformPathUtils.SEPARATOR + includedName);
		}).min(Comparator.comparingInt((String path) -> -commonFolderPrefixLength(path, includingUniformPath))
				.thenComparing(Comparator.naturalOrder()));
	}

	/** Returns the number of leading folders that the two paths share. */
	private static int commonFolderPrefixLength(String path, String otherPath) {
		String[] segments = path.split(UniformPathUtils.SEPARATOR);
		String[] otherSegments = otherPath.split(UniformPathUtils.SEPARATOR);
		int common = 0;
		while (common < segments.length - 1 && common < otherSegments.length - 1
				&& segments[common].equals(otherSegments[common])) {
			common++;
		}
		return common;
	}
}
