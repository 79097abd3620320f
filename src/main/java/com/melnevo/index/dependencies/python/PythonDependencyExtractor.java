package com.melnevo.index.dependencies.python;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Produces one dependency entry per class, plus one entry for the module's remaining top-level
 * code.
 */
public class PythonDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INIT_PY = "__init__.py";

	/**
	 * Shared across all files handled by this instance, so each folder's package is computed once.
	 */
	private final Map<String, String> folderToPackageCache = new HashMap<>();

	/**
	 * Null means not yet loaded. Once loaded, it is kept for the lifetime of this instance.
	 */
	private @Nullable Map<String, String> declaredPackageRootsToName;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws SolmeRioException {
		List<TypeDependencies> typeDependencies = new ArrayList<>();

		// Only an __init__.py at the project root matches here. It has no parent folder to derive
		// a package from, so no dependencies are returned.
		if (INIT_PY.equals(uniformPath)) {
			LOGGER.error(
					"Found a top-level __init__.py. Please re-configure your project such that the containing folder is below the root folder of the Melnevo project");
			return typeDependencies;
		}

		List<ShallowEntity> topLevelEntities = new ArrayList<>();
		try {
			String packageName = PythonTypeExtractor.getPackageForFolder(UniformPathUtils.getParentPath(uniformPath),
					dependencyExtractionIndexes.contentIndex, folderToPackageCache, getDeclaredPackageRootsToName());

			// First, extract all classes individually
			String moduleName = isInitPy(uniformPath) ? packageName
					: PythonTypeExtractor.getQualifiedModuleName(packageName, uniformPath);
			// Classes get their own entry named after the class. All other entities are attributed
			// to the module.
			for (ShallowEntity shallowEntity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
				if (LanguageFeatureParser.PYTHON.isClass(shallowEntity)) {
					extractDependenciesForClass(typeDependencies, packageName, moduleName, shallowEntity);
				} else {
					topLevelEntities.add(shallowEntity);
				}
			}

			// Second, extract top-level entities -> methods, functions and all global code
			extractDependenciesForTopLevelEntities(typeDependencies, topLevelEntities, packageName, moduleName);

			return typeDependencies;
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}

	}

	private void extractDependenciesForClass(List<TypeDependencies> typeDependencies, String packageName,
			String moduleName, ShallowEntity shallowEntity) throws StorageException {
		Pair<String, ListMap<String, ElementLocation>> classDependencies = extractDependenciesFromType(packageName,
				PythonTypeExtractor.getQualifiedName(moduleName, shallowEntity.getName()),
				shallowEntity.getChildren(), settings.includeThirdPartyDependencies);
		typeDependencies.add(new TypeDependencies(classDependencies.getFirst(), classDependencies.getSecond()));
	}

	private void extractDependenciesForTopLevelEntities(List<TypeDependencies> typeDependencies,
			List<ShallowEntity> topLevelEntities, String packageName, String moduleName) throws StorageException {
		// A file containing only classes yields no module-level entry.
		if (!topLevelEntities.isEmpty()) {
			Pair<String, ListMap<String, ElementLocation>> topLevelDependencies = extractDependenciesFromType(
					packageName, moduleName, topLevelEntities, settings.includeThirdPartyDependencies
			);
			typeDependencies
					.add(new TypeDependencies(topLevelDependencies.getFirst(), topLevelDependencies.getSecond()));
		}
	}

	private Pair<String, ListMap<String, ElementLocation>> extractDependenciesFromType(String packageName,
																					   String importingType,
																					   List<ShallowEntity> content,
																					   boolean includeThirdPartyDependencies)
			throws StorageException {
		// Keyed by the import string, so a repeated import keeps only the tokens of its last
		// occurrence, and therefore only one location.
		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		extractAllImports(packageName, content, imports);

		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		reformatAndFilterImports(includeThirdPartyDependencies, imports, dependencies);

		return new Pair<>(importingType, dependencies);
	}

	private static void extractAllImports(String packageName, List<ShallowEntity> content,
										  Map<String, List<IToken>> imports) {
		// Nested entities are traversed too, so imports inside functions and methods count for the
		// enclosing class or module.
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.getAllEntities(content)) {
			if (shallowEntity.getType() == EShallowEntityType.META &&
					(shallowEntity.getSubtype().equals("import") || shallowEntity.getSubtype().equals("from"))) {
				imports.putAll(handleImport(packageName, shallowEntity));
			}
		}
	}

	private void reformatAndFilterImports(boolean includeThirdPartyDependencies,
										  Map<String, List<IToken>> imports,
										  ListMap<String, ElementLocation> dependencies) throws StorageException {
		for (Map.Entry<String, List<IToken>> singleImport : imports.entrySet()) {
			// Imports that resolve to null are dropped from the result.
			String resolvedType = resolveImport(singleImport.getKey(), includeThirdPartyDependencies);
			if (resolvedType != null) {
				dependencies.add(resolvedType, createLocation(uniformPath, singleImport.getValue()));
			}
		}
	}

	/**
	 * Resolves an import against three candidate interpretations, in order of preference:
	 * <ol>
	 *   <li>Directly as an imported type.</li>
	 *   <li>After rewriting it against the declared package roots (see
	 *   {@link #resolveAgainstDeclaredPackages(String)}).</li>
	 *   <li>As a third-party import, kept as-is when third-party dependencies are included in the result.</li>
	 * </ol>
	 */
	private @Nullable String resolveImport(String importString,
										   boolean includeThirdPartyDependencies) throws StorageException {
		String resolvedType = resolveImportedType(importString, false);
		if (resolvedType != null) {
			return resolvedType;
		}
		String declaredPackageImport = resolveAgainstDeclaredPackages(importString);
		if (declaredPackageImport != null) {
			resolvedType = resolveImportedType(declaredPackageImport, false);
			if (resolvedType != null) {
				return resolvedType;
			}
		}
		if (includeThirdPartyDependencies) {
			return importString;
		}
		return null;
	}

	/**
	 * If a dotted prefix of the import matches a declared package name, replaces that prefix with the package of
	 * the declared package root folder. Returns the rewritten import, or {@code null} if no declared package
	 * matches or no package-path index is configured.
	 */
	private @Nullable String resolveAgainstDeclaredPackages(String importString) throws StorageException {
		PythonPackagePathsIndex packagePathsIndex = dependencyExtractionIndexes.pythonPackagePathsIndex;
		if (packagePathsIndex == null) {
			return null;
		}
		// Try the longest package-name prefix of the import, from the whole dotted name down to the first component.
		String packagePrefix = importString;
		while (true) {
			Optional<UniformPath> packageRoot = packagePathsIndex.getUniformPathForPackageName(packagePrefix);
			if (packageRoot.isPresent()) {
				String qualifiedPackagePrefix = PythonTypeExtractor.getPackageForFolder(
						packageRoot.get().getPathSegmentsString(), dependencyExtractionIndexes.contentIndex,
						folderToPackageCache, getDeclaredPackageRootsToName());
				// The remaining suffix keeps its leading dot, so the prefix and remainder join
				// into a dotted name.
				return qualifiedPackagePrefix + importString.substring(packagePrefix.length());
			}
			int lastDotIndex = packagePrefix.lastIndexOf('.');
			if (lastDotIndex == -1) {
				return null;
			}
			packagePrefix = packagePrefix.substring(0, lastDotIndex);
		}
	}

	private Map<String, String> getDeclaredPackageRootsToName() throws StorageException {
		// Without a package-path index, an empty map is cached so the lookup is not repeated.
		if (declaredPackageRootsToName == null) {
			PythonPackagePathsIndex packagePathsIndex = dependencyExtractionIndexes.pythonPackagePathsIndex;
			declaredPackageRootsToName = packagePathsIndex == null ? Map.of()
					: packagePathsIndex.getPackageNamesByRootUniformPath();
		}
		return declaredPackageRootsToName;
	}

	private static Map<String, List<IToken>> handleImport(String packageName, ShallowEntity importEntity) {
		List<IToken> importTokens = importEntity.ownStartTokens();
		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		if (TokenStreamUtils.contains(importTokens, ETokenType.COMMA)) {
			// Is the case where we have a from xyz import def, ijk
			// Or where we have multiple regular imports
			// - It will be split at the commas, and then left joined with the part before 'import'
			List<IToken> pathTokens = new ArrayList<>();
			if (TokenStreamUtils.contains(importTokens, ETokenType.IMPORT)) {
				// - Everything up to and including import (e.g. from xy import) -> these are the pathTokens
				int splitPosition = TokenStreamUtils.firstTokenMatching(importTokens, ETokenType.IMPORT) + 1;
				pathTokens = importTokens.subList(0, splitPosition);
				importTokens = importTokens.subList(splitPosition, importTokens.size());
			}
			List<List<IToken>> importsSplit = TokenStreamUtils.split(importTokens, ETokenType.COMMA);
			for (List<IToken> tokenList : importsSplit) {
				List<IToken> tokens = Stream.concat(pathTokens.stream(), tokenList.stream()).collect(Collectors.toList());
				// Parts that yield the same import string overwrite earlier ones.
				imports.put(extractImportType(packageName, tokens), tokens);
			}
		} else {
			// Is the case where we have a regular one-line import (either import abc or from xy import abc)
			imports.put(extractImportType(packageName, importTokens), importTokens);
		}
		return imports;
	}

	/**
	 * Extracts the full import type from the given tokens
	 */
	private static String extractImportType(String packageName, List<IToken> importTokens) {
		// Tokens are appended only after the first from or import keyword has been seen.
		boolean previousMetaToken = false;
		StringBuilder importBuilder = new StringBuilder();
		for (IToken token : importTokens) {
			// A leading dot anchors the relative import at the current package. With an empty
			// package name, the dot is dropped.
			if (importBuilder.isEmpty() && token.getType() == ETokenType.DOT) {
				if (!StringUtils.isEmpty(packageName)) {
					importBuilder.append(packageName);
					importBuilder.append(token.getText());
				}
			} else if (token.getType() == ETokenType.DOT && importBuilder.charAt(importBuilder.length() - 1) == '.') {
				// Each further dot of a relative import moves up one package level
				int previousDotIndex = importBuilder.lastIndexOf(".", importBuilder.length() - 2);
				// Without an earlier dot there is no higher package to move to, and the builder is
				// left unchanged.
				if (previousDotIndex != -1) {
					importBuilder.delete(previousDotIndex + 1, importBuilder.length());
				}
			} else if (token.getType() == ETokenType.IMPORT || token.getType() == ETokenType.FROM) {
				// Separate the path before a further meta token from what follows, unless a relative import's
				// dot already does. Cases: 'from import', 'import import', 'from . import'
				if (previousMetaToken && !importBuilder.toString().isEmpty()
						&& importBuilder.charAt(importBuilder.length() - 1) != '.') {
					importBuilder.append('.');
				}
				previousMetaToken = true;
			} else if (token.getType() == ETokenType.AS) {
				// everything after as is cut off
				// Cases: 'import X as Y'
				break;
			} else {
				appendTokenIfValid(previousMetaToken, importBuilder, token);
			}
		}
		return importBuilder.toString();
	}

	private static void appendTokenIfValid(boolean previousMetaToken, StringBuilder importBuilder, IToken token) {
		if (previousMetaToken) {
			// no other meta case: check valid token type
			if (token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT) {
				importBuilder.append(token.getText());
			}
		}
	}

	public static boolean isInitPy(String uniformPath) {
		// Only the file name is compared, so an __init__.py at any depth matches.
		return UniformPathUtils.getElementName(uniformPath).equals(INIT_PY);
	}

}
