package com.melnevo.index.findings;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.findings.CppIncludeHandler.IncludeFile;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;

/** Tests how the include handler resolves include directives among a project's files. */
class CppIncludeHandlerTest {

	/** The project's files: two headers named a.h, one of them in a search path next to another. */
	private static final List<String> FILES = List.of("src/main.c", "src/a.h", "inc/a.h", "inc/b.h", "lib/a.h",
			"far/away/c.h", "src/near/c.h");

	/** The handler. */
	private CppIncludeHandler handler;

	/** Stores the files (each including the next header) and creates the handler. */
	@BeforeEach
	void createHandler(@TempDir Path folder) throws Exception {
		FileStorageSystem storage = new FileStorageSystem(folder);
		BasicTokenElementIndex index = new BasicTokenElementIndex(storage.openStore("token-elements"));
		index.storeTokenElement(new BasicTokenElementInfo("inc/a.h", ELanguage.C, "#include \"b.h\"\n"));
		index.storeTokenElement(new BasicTokenElementInfo("inc/b.h", ELanguage.C, "#include \"a.h\"\n"));
		handler = new CppIncludeHandler(index, new CompileCommandIndex(storage.openStore("compile-commands")),
				new FileIncludeLookup(new HashSet<>(FILES)), name -> new ReentrantLock());
	}

	/**
	 * A quoted include is found next to the including file before the search paths; #include_next continues after
	 * the search path of the including file; the heuristic picks the closest file and names the include path needed.
	 */
	@Test
	void resolvesLikeACompilerThenByHeuristic() {
		List<String> searchPaths = List.of("inc", "lib");
		assertThat(resolve("#include \"a.h\"", "src/main.c", searchPaths, false))
				.contains(new IncludeFile("src/a.h", null));
		assertThat(resolve("#include \"b.h\"", "src/main.c", searchPaths, false))
				.contains(new IncludeFile("inc/b.h", null));
		assertThat(resolve("#include_next <a.h>", "inc/a.h", searchPaths, false))
				.contains(new IncludeFile("lib/a.h", null));
		assertThat(resolve("#include_next <a.h>", "inc/a.h", searchPaths, true))
				.contains(new IncludeFile("inc/a.h", null));
		assertThat(resolve("#include <c.h>", "src/main.c", searchPaths, false))
				.contains(new IncludeFile("src/near/c.h", "src/near/"));
		assertThat(resolve("#include <missing.h>", "src/main.c", searchPaths, false)).isEmpty();
	}

	/** Headers that include each other are followed once each. */
	@Test
	void followsCyclicIncludesOnce() throws Exception {
		Set<IncludeFile> includes = handler.determineRelevantIncludeFiles(
				new BasicTokenElementInfo("src/x.c", ELanguage.C, "#include \"../inc/a.h\"\n"), new HashSet<>(), null);
		assertThat(includes).extracting(IncludeFile::uniformPath).containsExactlyInAnyOrder("inc/a.h", "inc/b.h");
	}

	/** Resolves the directive in the code, included by the file with the given path. */
	private Optional<IncludeFile> resolve(String code, String includingPath, List<String> searchPaths,
			boolean ignoreIncludeNext) {
		return handler.resolveIncludeFile(IncludeDirective.createFromTokens(ScannerUtils.getTokens(code, ELanguage.C))
				.getFirst(), includingPath, searchPaths, ignoreIncludeNext);
	}
}
