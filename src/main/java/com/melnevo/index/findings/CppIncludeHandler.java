package com.melnevo.index.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** Resolves include files and computes compiler invocation command lines (and related things). */
public class CppIncludeHandler {

    private final BasicTokenElementIndex basicTokenElementIndex;

    private final CompileCommandIndex compileCommandIndex;

    private final FileIncludeLookup includeLookup;

    /**
     * A synchronized HashMap; loading is additionally guarded per path via lockProvider in
     * loadIncludeElement. Entries may be null for paths without a token element.
     */
    private final Map<String, ShallowCodeFileRepresentation> cachedIncludeContent =
            Collections.synchronizedMap(new HashMap<>());

    private final ILockProvider lockProvider;

    /**
     * Caches the IncludeDirectives for a given uniform path, as they do not change.
     * <p>
     * Note that we use @{@link ConcurrentHashMap} here for thread-safe access.
     */
    private final ConcurrentHashMap<String, List<IncludeDirective>> includeDirectivesCache = new ConcurrentHashMap<>();

    /**
     * @param basicTokenElementIndex    index to get token elements from.
     * @param compileCommandIndex       index to get the compilation commands from.
     * @param includeLookup             Index to lookup include files and resolve their paths. 
     * @param lockProvider              locks to synchronize the access to the cached include files. */
    public CppIncludeHandler(BasicTokenElementIndex basicTokenElementIndex, CompileCommandIndex compileCommandIndex,
            FileIncludeLookup includeLookup,
            ILockProvider lockProvider) {
        this.basicTokenElementIndex = basicTokenElementIndex;
        this.compileCommandIndex = compileCommandIndex;
        this.includeLookup = includeLookup;
        this.lockProvider = lockProvider;
    }

    /**
     * Determines the relevant include files for the given code element recursively. That is, it begins by following its
     * include directives to resolve the relevant files and then recursively continues for each included file.
     * <p>
     * <b>NOTE: This method induces side-effects, because it caches the determined include directives and include
     * files.</b>
     * <p>
     * Includes that cannot be resolved via the include search paths are resolved via heuristic resolution (see
     * {@link CppIncludeHandler#resolveIncludeFile(IncludeDirective, String, List, boolean)}).
     * 
     * @param element
     *            the element whose include files should be resolved.
     * @param seenIncludes
     *            Relevant include files found so far for recursive calls
     * @param includePathDetail
     *            Include path detail associated to file (used to determine the include paths to use if
     *            includePathDetail available) or null if it is not available
     * @return the set of include files that were resolved and could be loaded.
     */
    public Set<IncludeFile> determineRelevantIncludeFiles(BasicTokenElementInfo element, Set<String> seenIncludes,
            @Nullable IncludePathDetail includePathDetail) throws StorageException {
        // Fills the directive cache from the full element first, so the overload below reuses
        // those directives rather than scanning the shallow copy.
        cacheIncludeDirectivesFromElement(element);
        ShallowCodeFileRepresentation shallowCodeRepresentation = ShallowCodeFileRepresentation.fromBasicTokenElementInfo(element);
        return determineRelevantIncludeFiles(shallowCodeRepresentation, seenIncludes, includePathDetail);
    }

    /**
     * See {@link CppIncludeHandler#determineRelevantIncludeFiles(BasicTokenElementInfo, Set, IncludePathDetail)}.
     */
    public Set<IncludeFile> determineRelevantIncludeFiles(ShallowCodeFileRepresentation element,
            Set<String> seenIncludes, @Nullable IncludePathDetail includePathDetail) throws StorageException {
        // Results of the recursive calls are merged into this set. Because the records compare by
        // both components, the same path with different required include paths counts twice.
        Set<IncludeFile> relevantFiles = new HashSet<>();
        List<IncludeDirective> includeDirectives = getIncludeDirectivesFromElement(element);
        for (IncludeDirective includeDirective : includeDirectives) {
            // The set is keyed by the path as written in the directive, not the resolved file, and
            // it is filled before resolution. Each written name is handled once per traversal,
            // even if unresolved or if it would resolve differently from another directory. This
            // also stops cyclic includes from recursing forever. The caller's set is modified.
            if (!seenIncludes.add(includeDirective.getIncludedFilePath())) {
                // include handled previously
                continue;
            }
            // if includePathDetail is available use the include paths from it, otherwise use no include paths
            List<String> includePaths = Collections.emptyList();
            if (includePathDetail != null) {
                // use configured include search paths to resolve include file
                includePaths = includePathDetail.getResolvedIncludeSearchPaths();
            }
            // Passing true makes an include_next directive resolve like a plain include, since the
            // traversal does not track which search directory found the current file.
            Optional<IncludeFile> includeFile = resolveIncludeFile(includeDirective, element.uniformPath(), includePaths,
                    true
            );
            if (includeFile.isPresent()) {
                String includeUniformPath = includeFile.get().uniformPath;
                // A resolved include whose token element cannot be loaded is left out of the
                // result, and its own includes are not followed.
                ShallowCodeFileRepresentation includeElement = loadIncludeElement(includeUniformPath);
                if (includeElement != null) {
                    relevantFiles.add(includeFile.get());
                    // follow the includes of the included file
                    relevantFiles.addAll(determineRelevantIncludeFiles(includeElement, seenIncludes, includePathDetail));
                }
            }
        }

        return relevantFiles;
    }

    /**
     * Entries are keyed by uniform path and never evicted, so they live as long as this handler.
     */
    private List<IncludeDirective> getIncludeDirectivesFromElement(ShallowCodeFileRepresentation element) {
        return includeDirectivesCache.computeIfAbsent(element.uniformPath(),
                path -> IncludeDirective.createFromTokens(getTokens(element)));
    }

    /**
     * Scans the element's own text with its language, so later lookups for this path in
     * getIncludeDirectivesFromElement hit the cache instead of rescanning. An existing entry is
     * kept, not replaced.
     */
    private void cacheIncludeDirectivesFromElement(BasicTokenElementInfo element) {
        includeDirectivesCache.computeIfAbsent(element.getUniformPath(), path ->
                IncludeDirective.createFromTokens(ScannerUtils.getTokens(element.getText(), element.getLanguage(),
                        element.getUniformPath())));
    }

    /**
     * Resolves the file name written in the given include directive to the file that is included. Uses the
     * {@link FileIncludeLookup} to find the file for a given include, first with the C standard lookup and then with a
     * heuristic.
     * 
     * @param includeSearchPaths
     *            the include search paths used for the C standard lookup
     * @param ignoreIncludeNext
     *            whether an {@code #include_next} directive should be resolved like a plain {@code #include}
     * 
     * @return the determined file or an empty optional if no file could be found.
     */
    /* package */ @VisibleForTesting
    Optional<IncludeFile> resolveIncludeFile(IncludeDirective includeDirective,
                                                             String includingUniformPath, List<String> includeSearchPaths, boolean ignoreIncludeNext) {
        IncludeDirective finalIncludeDirective = includeDirective;
        // The copy is used only for resolution; the caller's directive is left unchanged.
        if (ignoreIncludeNext && includeDirective.isIncludeNext()) {
            // use a copy with isIncludeNext 'false' when resolving the include
            finalIncludeDirective = includeDirective.createCopyIgnoringIncludeNext();
        }
        String includeUniformPath = includeLookup
                .resolveIncludeToUniformPathWithCStandardLookup(finalIncludeDirective,
                                                                includingUniformPath, includeSearchPaths, false
                ).orElse(null);
        if (includeUniformPath != null) {
            // a file was found using the include search path
            return Optional.of(new IncludeFile(includeUniformPath, null));
        }

        // if we are not able to find the header file using the include search path
        // we use a slight heuristic to guess the above include path from the local file structure
        includeUniformPath =
                includeLookup.resolveIncludeToUniformPathWithHeuristic(finalIncludeDirective, includingUniformPath)
                        .orElse(null);
        if (includeUniformPath != null) {
            // a file was found using the heuristic lookup
            return Optional.of(new IncludeFile(includeUniformPath,
                    determineNecessaryIncludePath(finalIncludeDirective.getIncludedFilePath(), includeUniformPath)
            ));
        }

        // Neither lookup found a file; callers skip such includes.
        return Optional.empty();
    }

    /**
     * Given the specified include reference and the found include file, determines the include path that is required
     * to find the file via the include reference.
     */
    private static String determineNecessaryIncludePath(String includedName, String actualIncludedFilePath) {
        String cleanIncludedName = UniformPathUtils.cleanPath(includedName);
        if (actualIncludedFilePath.endsWith(cleanIncludedName)) {
            return StringUtils.stripSuffix(actualIncludedFilePath, cleanIncludedName);
        }
        return UniformPathUtils.getParentPath(actualIncludedFilePath);
    }
    
    private static List<IToken> getTokens(ShallowCodeFileRepresentation element) {
        return ScannerUtils.getTokens(element.textContent(),
                element.language(), element.uniformPath());
    }

    /**
     * Loads the element for the specified include path, while caching it, as it is commonly accessed multiple times.
     */
    /* package */ ShallowCodeFileRepresentation loadIncludeElement(String includeUniformPath) throws StorageException {
        // The fast path reads without the lock. The lock below is taken per include path, so the
        // lookup is repeated after locking before any index access.
        ShallowCodeFileRepresentation includeElement = cachedIncludeContent.get(includeUniformPath);
        if (includeElement != null) {
            return includeElement;
        }

        {
            Lock lock = lockProvider.obtainLock(includeUniformPath);
            lock.lock();
            try {
                includeElement = cachedIncludeContent.get(includeUniformPath);
                if (includeElement != null) {
                    // Lost race putting element in cache
                    return includeElement;
                }
                BasicTokenElementInfo includedElement =
                        basicTokenElementIndex.getTokenElement(includeUniformPath);
                if (includedElement != null) {
                    includeElement = ShallowCodeFileRepresentation.fromBasicTokenElementInfo(includedElement);
                }
                // A null element is also stored. Since get returns null for it as well, such a
                // path goes through the locked lookup again on every call.
                cachedIncludeContent.put(includeUniformPath, includeElement);
            }
            finally {
                lock.unlock();
            }
        }

        return includeElement;
    }

    /**
     * <p>
     * Determines the arguments to use to compile the given element. These are the compiler and arguments from the
     * compilation command of the element (or a default compilation command), the include path options and initial
     * macro definitions of the element and the include paths required by the heuristically resolved
     * {@code relevantIncludeFiles}.
     * </p>
     * <p>
     * If a macro definition could not be passed, a message warning about this is added to {@code parseLogMessages}.
     * </p>
     */
    public List<String> determineCompilerCommands(BasicTokenElementInfo element, List<ParseLogMessage> parseLogMessages,
            Set<IncludeFile> relevantIncludeFiles, CppToolAnalysisTokenElementDetails tokenElementDetails,
            EParseLogOrigin origin)
            throws StorageException {
        List<String> localCompilerArguments = new ArrayList<>();

        String uniformPath = element.getUniformPath();

        // If an element is not in the compile commands, we fall back to a default compilation command.
        CompilationCommand compilationCommand = compileCommandIndex.getCommands(List.of(uniformPath)).stream()
                .filter(Objects::nonNull).findAny()
                .orElse(CompilationCommand.getDefaultCompilationCommand(element));

        // Order matters: the compiler comes first, then its own options, the element's include
        // path options, the -D macros, and finally the heuristic include paths.
        localCompilerArguments.add(compilationCommand.getCompilerCommand());
        localCompilerArguments.addAll(compilationCommand.getOtherOptions());

        // find list of include paths that the "includePathDetail" contains
        localCompilerArguments
                .addAll(getArgumentsFromCompilationDatabase(tokenElementDetails.getIncludePathDetail(uniformPath)));
        // find list of "macros" that the initial macro definitions contain
        InitialMacroDefinitionsDetail initialMacroDefinitions =
                tokenElementDetails.getInitialMacroDefinitionsDetail(uniformPath);
        localCompilerArguments.addAll(
                getArgumentsFromMacroDefinitions(uniformPath, initialMacroDefinitions, parseLogMessages, origin));

        // A set collapses duplicate required paths from many headers. Its iteration order is not
        // fixed, so the order of the added -I options may vary between runs.
        Set<String> heuristicResolutionIncludePaths = new HashSet<>();
        for (IncludeFile includeFile : relevantIncludeFiles) {
            if (includeFile.requiredIncludePathForHeuristicInclude != null) {
                heuristicResolutionIncludePaths.add(includeFile.requiredIncludePathForHeuristicInclude);
            }
        }
        for (String heuristicResolutionIncludePath : heuristicResolutionIncludePaths) {
            // The path is made relative to the compilation directory by prefixing "." and the
            // separator.
            String additionalIncludePath = "-I." + UniformPathUtils.SEPARATOR + heuristicResolutionIncludePath;
            // Skips an option that already came from the compilation command or include path
            // detail.
            if (!localCompilerArguments.contains(additionalIncludePath)) {
                localCompilerArguments.add(additionalIncludePath);
            }
        }

        return localCompilerArguments;
    }

    private static List<String> getArgumentsFromCompilationDatabase(@Nullable IncludePathDetail includePathDetail) {
        if (includePathDetail != null) {
            return includePathDetail.getIncludePathOptions();
        }
        return Collections.emptyList();
    }

    /**
     * Returns the first {@link IncludePathDetail} of the given element, if any.
     */
    public static Optional<IncludePathDetail> getIncludePathDetail(TokenElementInfo element) {
        return element.getFirstDetailOfType(IncludePathDetail.class);
    }


    /**
     * Creates list of arguments to pass initial macro definitions into compiler invocation of given uniform path
     * element. In particular only object-like macros are considered. Macros which can not be passed into compiler
     * invocation are added to {@code parseLogMessages}.
     * <p>
     * Assumes that the built-in macro definitions start with the definition of {@code __cplusplus}; this and all
     * subsequent definitions are skipped.
     * 
     * @return list with arguments of the form "-Dmacro" or "-Dmacro=replacement" 
     */
    private static List<String> getArgumentsFromMacroDefinitions(String uniformPath,
            InitialMacroDefinitionsDetail globalMacroDefinitions, List<ParseLogMessage> parseLogMessages,
            EParseLogOrigin origin) {
        // A missing detail yields no arguments and no log messages.
        if (globalMacroDefinitions == null) {
            return CollectionUtils.emptyList();
        }

        List<String> arguments = new ArrayList<>();
        for (MacroDefinition definition : globalMacroDefinitions.getObjectMacroDefinitions()) {
            // Relies on the definitions being ordered with user macros before the built-in ones,
            // which start at __cplusplus. Everything from there on is dropped, not only
            // __cplusplus itself.
            if ("__cplusplus".equals(definition.macroName)) {
                // skip built-in macros and subsequent definitions
                break;
            }
            List<IToken> replacementList = definition.replacementList;
            // An empty replacement list maps to "-DNAME", one token to "-DNAME=token". Longer
            // lists cannot be expressed this way and are only reported.
            if (replacementList.isEmpty()) {
                arguments.add("-D" + definition.macroName);
            } else if (replacementList.size() == 1) {
                arguments.add("-D" + definition.macroName + "=" + definition.replacementList.get(0).getText());
            } else {
                parseLogMessages.add(new ParseLogMessage(origin.name(), "Could not pass the definition of object "
                        + "macro " + definition.macroName + " to " + origin.name() + " via -D.. "
                        + "since it contains multiple tokens", uniformPath,
                        0
                ));
            }
        }
        // Function-like macros are never passed. A single message is added no matter how many
        // there are.
        if (!globalMacroDefinitions.getFunctionMacroDefinitions().isEmpty()) {
            parseLogMessages.add(new ParseLogMessage(origin.name(),
                    "Could not pass the definition of function macros to " + origin.name() + " via -D..", uniformPath,
                    0
            ));
        }
        return arguments;
    }

    /**
     * Writes a compile command JSON database with a single compilation command to provided file using the
     * given compilation flags and main file.
     * 
     * @param directory
     *            the compilation directory
     * @param compilationDatabase
     *            the file where the `compile_commands.json` shall be written; is
     *            overridden if it exists
     * @param compilerCommandAndArguments
     *            the compiler command followed by its arguments
     * @param mainFile
     *            the uniform path of the main file to compile
     * @param encoding
     *            the charset used to write the file
     */
    public static void writeCompilationDb(File directory, File compilationDatabase,
            List<String> compilerCommandAndArguments, String mainFile, Charset encoding) throws IOException {
        // The output is a JSON array with one object holding "directory", "command" and "file",
        // the layout of a compile_commands.json.
        JsonNodeFactory factory = new JsonNodeFactory(false);
        ArrayNode jsonRoot = factory.arrayNode();
        ObjectNode fileNode = factory.objectNode();
        jsonRoot.add(fileNode);
        fileNode.set("directory",
                factory.textNode(directory.getAbsolutePath()));
        // Arguments are joined with single spaces and no quoting. The main file is appended as the
        // last argument and is also given separately under "file".
        String command = StringUtils.concat(compilerCommandAndArguments, " ") + " " + mainFile;
        fileNode.set("command", factory.textNode(command));
        fileNode.set("file", factory.textNode(mainFile));
        FileSystemUtils.writeFile(compilationDatabase, jsonRoot.toPrettyString(), encoding);
    }

    /**
     * Source-file independent include arguments (i.e. "-I" and "-I.") which are necessary for correct compilation.
     */
    public static CodeScopeAware<List<String>> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex,
            Set<CodeScopeName> relevantCodeScopeNames) throws StorageException {
        CodeScopeAware<List<String>> compilerArgumentsPerCodeScope = CodeScopeAware.empty();
        CppSystemIncludeDirectories systemIncludeDirectoriesForAllCodeScopes = metaIndex.getValue(CppSystemIncludeDirectories.class);

        for (CodeScopeName codeScopeName: relevantCodeScopeNames) {
            // Every code scope gets "-I." first. Only scopes listed in the system include
            // directories also get one "-I" per directory, in stored order.
            if (systemIncludeDirectoriesForAllCodeScopes != null && systemIncludeDirectoriesForAllCodeScopes.getDirectoriesForAllCodeScopes().contains(codeScopeName)) {
                List<String> systemIncludeDirectories = systemIncludeDirectoriesForAllCodeScopes.getDirectoriesForAllCodeScopes().getValue(codeScopeName);
                List<String> compilerArguments = new ArrayList<>();
                compilerArguments.add("-I.");
                for (String directory : systemIncludeDirectories) {
                    compilerArguments.add("-I" + directory);
                }
                compilerArgumentsPerCodeScope.setValue(codeScopeName, compilerArguments);
            } else {
                // Also used when no CppSystemIncludeDirectories value is stored in the meta index
                // at all.
                compilerArgumentsPerCodeScope.setValue(codeScopeName, Collections.singletonList("-I."));
            }
        }
        return compilerArgumentsPerCodeScope;
    }


    /**
     * Serialized as index value via Jackson, so the property names must stay stable.
     */
    @IndexValueClass
    public record IncludeFile(
            @JsonProperty("uniformPath") String uniformPath,
            @Nullable @JsonProperty("requiredIncludePathForHeuristicInclude") String requiredIncludePathForHeuristicInclude)
            implements Serializable {

        /**
         * Marks the canonical constructor as the one Jackson uses to create instances from both
         * properties.
         */
        @JsonCreator
        public IncludeFile {
        }

        /**
         * Declared explicitly so the nullness annotation and the JSON property name sit on the
         * accessor as well.
         */
        @Nullable
        @JsonProperty("requiredIncludePathForHeuristicInclude")
        @Override
        public String requiredIncludePathForHeuristicInclude() {
            return requiredIncludePathForHeuristicInclude;
        }
    }
}
