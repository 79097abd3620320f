package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the extractors of a language's type dependencies: for one token element, which types of the project
 * (or, if wanted, third-party ones) each of its types depends on, and where.
 */
public abstract class DependencyExtractorBase {

	/** The uniform path of the element being extracted. */
	protected String uniformPath;

	/** The indexes that the extraction reads. */
	protected DependencyExtractionIndexes dependencyExtractionIndexes;

	/** The settings of the extraction. */
	protected DependencyExtractionSettings settings;

	/** Returns the type dependencies of the given element. */
	public List<TypeDependencies> extract(TokenElementInfo tokenElementInfo, DependencyExtractionIndexes indexes,
			DependencyExtractionSettings settings) throws SolmeRioException {
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.dependencyExtractionIndexes = indexes;
		this.settings = settings;
		return extractDependencies(tokenElementInfo);
	}

	/** Returns the type dependencies of the given element, whose path is {@link #uniformPath}. */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo)
			throws SolmeRioException;

	/**
	 * Resolves the imported name to a type of the project: the type of that name, or unless an exact match is required,
	 * the type with the longest qualified name that the imported name starts with (a member of a module resolves to the
	 * module). Returns null if there is none.
	 */
	protected @Nullable String resolveImportedType(String importedName, boolean requireExactMatch)
			throws StorageException {
		Set<String> types = dependencyExtractionIndexes.types;
		for (String candidate = importedName; !candidate.isEmpty(); candidate = candidate.substring(0,
				Math.max(0, candidate.lastIndexOf('.')))) {
			if (types.contains(candidate)) {
				return candidate;
			}
			if (requireExactMatch) {
				break;
			}
		}
		return null;
	}

	/** Returns the location of the given tokens in the element with the given uniform path. */
	protected static ElementLocation createLocation(String uniformPath, List<IToken> tokens) {
		IToken first = tokens.getFirst();
		IToken last = tokens.getLast();
		return new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset(), first.getLineNumber(),
				last.getLineNumber());
	}

	/**
	 * What the extraction reads: the project's token elements, the declared Python package roots (null if none are
	 * known) and the qualified names of the project's types, as extracted before.
	 */
	public static class DependencyExtractionIndexes {

		/** The project's token elements. */
		public final BasicTokenElementIndex contentIndex;

		/** The declared Python package roots, or null. */
		public final @Nullable PythonPackagePathsIndex pythonPackagePathsIndex;

		/** The qualified names of the project's types. */
		public final Set<String> types;

		/** Constructor. */
		public DependencyExtractionIndexes(BasicTokenElementIndex contentIndex,
				@Nullable PythonPackagePathsIndex pythonPackagePathsIndex, Set<String> types) {
			this.contentIndex = contentIndex;
			this.pythonPackagePathsIndex = pythonPackagePathsIndex;
			this.types = types;
		}
	}

	/** The settings of a dependency extraction. */
	public static class DependencyExtractionSettings {

		/** Whether imports of types outside the project are kept as dependencies. */
		public final boolean includeThirdPartyDependencies;

		/** Constructor. */
		public DependencyExtractionSettings(boolean includeThirdPartyDependencies) {
			this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		}
	}
}
