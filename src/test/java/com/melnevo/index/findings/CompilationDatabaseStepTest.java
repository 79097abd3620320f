package com.melnevo.index.findings;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.runtime.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the compilation databases that the C/C++ tool step writes, run from the server start. */
class CompilationDatabaseStepTest {

	/**
	 * A source includes a header next to it and one in another folder, which includes a third by a path below that
	 * folder: the heuristic finds the include path, which the configured include paths, macros and system include
	 * directories then replace or join.
	 */
	@Test
	void writesCompileCommandsWithIncludePaths(@TempDir Path folder) throws Exception {
		Path code = Files.createDirectories(folder.resolve("code/include/types")).getParent().getParent();
		Files.createDirectories(code.resolve("src"));
		Files.writeString(code.resolve("src/main.c"), "#include \"config.h\"\n#include \"util.h\"\nint main() {}\n");
		Files.writeString(code.resolve("src/config.h"), "#define VERSION 3\n");
		Files.writeString(code.resolve("include/util.h"), "#include <types/base.h>\n");
		Files.writeString(code.resolve("include/types/base.h"), "typedef int number;\n");
		Path output = folder.resolve("output");
		run(folder, "upload-code", "c", code.toString());
		run(folder, "step", CompilationDatabaseStep.class.getName(), "c", "output-directory=" + output);
		Path database = output.resolve("src_main.c/compile_commands.json");
		assertThat(Files.readString(database)).contains("\"command\" : \"clang -I./include/ -I. src/main.c\"");
		assertThat(output.resolve("src_main.c/include/types/base.h")).exists();
		assertThat(output.resolve("src_main.c/src/config.h")).exists();
		run(folder, "step", CompilationDatabaseStep.class.getName(), "c", "output-directory=" + output,
				"include-paths=include", "macros=DEBUG;LEVEL=2;MAX(a,b)=a", "system-include-directories=/usr/include");
		assertThat(Files.readString(database))
				.contains("\"command\" : \"clang -I./include -DDEBUG -DLEVEL=2 -I. -I/usr/include src/main.c\"");
	}

	/** Runs the server start with the storage in the folder and returns what it printed. */
	private static String run(Path folder, String... arguments) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		String[] commandLine = new String[arguments.length + 1];
		commandLine[0] = folder.resolve("storage").toString();
		System.arraycopy(arguments, 0, commandLine, 1, arguments.length);
		assertThat(ServerMain.run(commandLine, new PrintStream(output, true, StandardCharsets.UTF_8))).isZero();
		return output.toString(StandardCharsets.UTF_8);
	}
}
