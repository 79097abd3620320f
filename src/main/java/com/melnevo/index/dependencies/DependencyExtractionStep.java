package com.melnevo.index.dependencies;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.index.dependencies.DependencyExtractorBase.DependencyExtractionIndexes;
import com.melnevo.index.dependencies.DependencyExtractorBase.DependencyExtractionSettings;
import com.melnevo.index.dependencies.python.PythonDependencyExtractor;
import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;
import com.melnevo.index.dependencies.python.PythonTypeExtractor;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * Analysis step that extracts the type dependencies of the project's Python files: it first names the types of all
 * Python files (modules and classes), then extracts with the {@link PythonDependencyExtractor} each module's and class's
 * dependencies on them and stores them in the {@link TypeDependencyIndex}, replacing those of the last run.
 */
public class DependencyExtractionStep extends AnalysisStepBase {

	/** The name of the step parameter that keeps imports of types outside the project. */
	public static final String INCLUDE_THIRD_PARTY_DEPENDENCIES = "include-third-party-dependencies";

	/** The project's token elements. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex tokenElementIndex;

	/** The declared Python package roots. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PythonPackagePathsIndex pythonPackagePathsIndex;

	/** Where the dependencies are stored. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDependencyIndex typeDependencyIndex;

	/** Whether imports of types outside the project are kept. */
	@StepParameter(INCLUDE_THIRD_PARTY_DEPENDENCIES)
	private boolean includeThirdPartyDependencies;

	/** {@inheritDoc} */
	@Override
	protected void executeStep() throws Exception {
		List<TokenElementInfo> pythonElements = new ArrayList<>();
		for (String uniformPath : tokenElementIndex.getUniformPaths()) {
			BasicTokenElementInfo element = tokenElementIndex.getTokenElement(uniformPath);
			if (element != null && element.getLanguage() == ELanguage.PYTHON) {
				pythonElements.add(new TokenElementInfo(uniformPath, ELanguage.PYTHON, element.getText(), List.of()));
			}
		}
		Map<String, String> folderToPackageCache = new HashMap<>();
		Map<String, String> declaredPackageRootsToName = pythonPackagePathsIndex.getPackageNamesByRootUniformPath();
		Set<String> types = new HashSet<>();
		for (TokenElementInfo element : pythonElements) {
			types.addAll(PythonTypeExtractor.extractTypes(element, tokenElementIndex, folderToPackageCache,
					declaredPackageRootsToName));
		}
		DependencyExtractionIndexes indexes = new DependencyExtractionIndexes(tokenElementIndex,
				pythonPackagePathsIndex, types);
		DependencyExtractionSettings settings = new DependencyExtractionSettings(includeThirdPartyDependencies);
		PythonDependencyExtractor extractor = new PythonDependencyExtractor();
		Map<String, List<TypeDependencies>> dependencies = new LinkedHashMap<>();
		for (TokenElementInfo element : pythonElements) {
			dependencies.put(element.getUniformPath(), extractor.extract(element, indexes, settings));
		}
		typeDependencyIndex.storeAll(dependencies);
	}
}
