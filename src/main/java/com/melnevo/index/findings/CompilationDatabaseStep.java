package com.melnevo.index.findings;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.findings.CppIncludeHandler.IncludeFile;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The C/C++ tool step's preparation of a compilation: for each C/C++ source file of the project (headers aside), it
 * resolves the files it includes (recursively) with the {@link CppIncludeHandler}, and writes into a folder of its own
 * below the output directory the file, its includes and a {@code compile_commands.json} whose command names the
 * compiler and the include paths and macros that the file needs, ready for a tool such as clang-tidy.
 */
public class CompilationDatabaseStep extends AnalysisStepBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The project's token elements. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex tokenElementIndex;

	/** The compilation commands of the project's files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	/** The project's settings, with its system include directories. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MetaIndex metaIndex;

	/** The directory that the compilation databases are written to. */
	@StepParameter("output-directory")
	private String outputDirectory;

	/** The project's include search paths (folders of the project), separated by commas. */
	@StepParameter("include-paths")
	private String includePaths = "";

	/** The macros defined for all files ({@code NAME} or {@code NAME=VALUE}), separated by semicolons. */
	@StepParameter("macros")
	private String macros = "";

	/** If given, the system include directories of the compiler, separated by commas, kept for the project. */
	@StepParameter("system-include-directories")
	private String systemIncludeDirectories;

	/** {@inheritDoc} */
	@Override
	protected void executeStep() throws Exception {
		CCSMAssert.isTrue(outputDirectory != null, "The step parameter output-directory is needed");
		if (systemIncludeDirectories != null) {
			CodeScopeAware<List<String>> directories = CodeScopeAware.empty();
			directories.setValue(CodeScopeName.DEFAULT, split(systemIncludeDirectories, ","));
			metaIndex.setValue(new CppSystemIncludeDirectories(directories));
		}
		List<String> globalArguments = CppIncludeHandler
				.determineGlobalCompilerIncludeDirArguments(metaIndex, Set.of(CodeScopeName.DEFAULT))
				.getValue(CodeScopeName.DEFAULT);
		List<Serializable> details = createDetails();
		List<TokenElementInfo> sources = new ArrayList<>();
		for (String uniformPath : tokenElementIndex.getUniformPaths()) {
			BasicTokenElementInfo element = tokenElementIndex.getTokenElement(uniformPath);
			if (element != null && CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(element.getLanguage())
					&& !CppCheckUtils.isHeaderFile(uniformPath)) {
				sources.add(new TokenElementInfo(uniformPath, element.getLanguage(), element.getText(), details));
			}
		}
		CppIncludeHandler includeHandler = new CppIncludeHandler(tokenElementIndex, compileCommandIndex,
				new FileIncludeLookup(new HashSet<>(tokenElementIndex.getUniformPaths())), lockProvider);
		CppToolAnalysisTokenElementDetails elementDetails = new CppToolAnalysisTokenElementDetails(sources);
		for (TokenElementInfo source : sources) {
			Set<IncludeFile> includes = includeHandler.determineRelevantIncludeFiles(source, new HashSet<>(),
					CppIncludeHandler.getIncludePathDetail(source).orElse(null));
			List<ParseLogMessage> messages = new ArrayList<>();
			List<String> arguments = new ArrayList<>(includeHandler.determineCompilerCommands(source, messages,
					includes, elementDetails, EParseLogOrigin.CLANG_TIDY));
			globalArguments.stream().filter(argument -> !arguments.contains(argument)).forEach(arguments::add);
			messages.forEach(message -> LOGGER.warn(message));
			File directory = Path.of(outputDirectory, source.getUniformPath().replace('/', '_')).toFile();
			write(directory, source);
			for (IncludeFile include : includes) {
				write(directory, tokenElementIndex.getTokenElement(include.uniformPath()));
			}
			CppIncludeHandler.writeCompilationDb(directory, new File(directory, "compile_commands.json"), arguments,
					source.getUniformPath(), StandardCharsets.UTF_8);
		}
	}

	/** Returns the details given to every source file: its include paths and initial macros from the parameters. */
	private List<Serializable> createDetails() {
		List<Serializable> details = new ArrayList<>();
		List<String> folders = split(includePaths, ",");
		if (!folders.isEmpty()) {
			details.add(new IncludePathDetail(folders.stream().map(folder -> "-I./" + folder).toList(), folders));
		}
		List<MacroDefinition> definitions = new ArrayList<>();
		for (String macro : split(macros, ";")) {
			definitions.add(MacroDefinition.parse(macro.replaceFirst("=", " "),
					new TextRegionLocation("<command line>", 0, 0, 1, 1), ELanguage.CPP));
		}
		if (!definitions.isEmpty()) {
			details.add(new InitialMacroDefinitionsDetail(definitions));
		}
		return details;
	}

	/** Returns the non-empty trimmed parts of the text separated by the separator. */
	private static List<String> split(String text, String separator) {
		return Arrays.stream(text.split(separator)).map(String::trim).filter(part -> !StringUtils.isEmpty(part))
				.toList();
	}

	/** Writes the element's text to its uniform path below the directory. */
	private static void write(File directory, BasicTokenElementInfo element) throws Exception {
		Path file = directory.toPath().resolve(element.getUniformPath());
		Files.createDirectories(file.getParent());
		Files.writeString(file, element.getText());
	}
}
