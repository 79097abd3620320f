package com.melnevo.index.dependencies.python;

import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Names the types of Python files: a module per file (an {@code __init__.py} is its package's module) and its
 * top-level classes, qualified by the package of the file's folder.
 */
public final class PythonTypeExtractor {

	/** The extension of Python modules. */
	private static final String PYTHON_EXTENSION = ".py";

	/** Not instantiable. */
	private PythonTypeExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the Python package of the folder (empty for a folder that is no package): the name declared for a
	 * package root; else, for a folder with an {@code __init__.py}, its name within the package of its parent folder.
	 * Results are kept in the given cache.
	 */
	public static String getPackageForFolder(String folder, BasicTokenElementIndex contentIndex,
			Map<String, String> folderToPackageCache, Map<String, String> declaredPackageRootsToName)
			throws StorageException {
		String cached = folderToPackageCache.get(folder);
		if (cached != null) {
			return cached;
		}
		String packageName = declaredPackageRootsToName.get(folder);
		if (packageName == null) {
			packageName = "";
			if (!folder.isEmpty() && contentIndex
					.getTokenElement(folder + UniformPathUtils.SEPARATOR + PythonDependencyExtractor.INIT_PY) != null) {
				packageName = getQualifiedName(getPackageForFolder(UniformPathUtils.getParentPath(folder),
						contentIndex, folderToPackageCache, declaredPackageRootsToName),
						UniformPathUtils.getElementName(folder));
			}
		}
		folderToPackageCache.put(folder, packageName);
		return packageName;
	}

	/** Returns the qualified name of the module of the Python file in the given package. */
	public static String getQualifiedModuleName(String packageName, String uniformPath) {
		return getQualifiedName(packageName,
				StringUtils.stripSuffix(UniformPathUtils.getElementName(uniformPath), PYTHON_EXTENSION));
	}

	/** Returns the name qualified by the given module or package (the name alone if that is empty). */
	public static String getQualifiedName(String moduleName, String name) {
		return moduleName.isEmpty() ? name : moduleName + "." + name;
	}

	/** Returns the qualified names of the module of the Python file and of its top-level classes. */
	public static List<String> extractTypes(TokenElementInfo element, BasicTokenElementIndex contentIndex,
			Map<String, String> folderToPackageCache, Map<String, String> declaredPackageRootsToName)
			throws SolmeRioException {
		String uniformPath = element.getUniformPath();
		String packageName;
		try {
			packageName = getPackageForFolder(UniformPathUtils.getParentPath(uniformPath), contentIndex,
					folderToPackageCache, declaredPackageRootsToName);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		String moduleName = PythonDependencyExtractor.isInitPy(uniformPath) ? packageName
				: getQualifiedModuleName(packageName, uniformPath);
		List<String> types = new ArrayList<>(List.of(moduleName));
		for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (LanguageFeatureParser.PYTHON.isClass(entity)) {
				types.add(getQualifiedName(moduleName, entity.getName()));
			}
		}
		return types;
	}
}
