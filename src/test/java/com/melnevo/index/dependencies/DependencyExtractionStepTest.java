package com.melnevo.index.dependencies;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.runtime.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the Python dependency extraction run from the server start. */
class DependencyExtractionStepTest {

	/**
	 * Two modules of a package import each other (one relatively, with {@code from . import}, after a comment; the
	 * package's file holds only a comment); the class of a module gets its own entry and a third-party import is kept
	 * only when the step parameter asks for it. A file that is not text (a zipped Simulink model, sorted between the
	 * modules) is named as skipped by the upload, which stores the files after it. A module importing two modules in
	 * one statement depends on both.
	 */
	@Test
	void extractsDependenciesOfModulesImportingEachOther(@TempDir Path folder) throws Exception {
		Path code = Files.createDirectories(folder.resolve("code/shop"));
		Files.writeString(code.resolve("__init__.py"), "# the shop package\n");
		Files.writeString(code.resolve("cart.py"), "import os\nfrom shop.pricing import Price, discount\n\n"
				+ "class Cart:\n    def total(self):\n        import shop\n        return 0\n");
		Files.writeString(code.resolve("pricing.py"), "# prices\nfrom . import cart\n\nclass Price:\n    pass\n");
		Files.writeString(code.resolve("tax.py"), "import shop.cart, shop.pricing\n");
		Files.write(code.resolve("fcn.slx"), new byte[] { 'P', 'K', 3, 4, (byte) 0xff });
		assertThat(run(folder, "upload-code", "py", folder.resolve("code").toString())).contains("shop/fcn.slx: skipped:",
				"Stored shop/pricing.py");
		run(folder, "step", DependencyExtractionStep.class.getName(), "py");
		assertThat(run(folder, "dependencies", "py")).contains(
				"shop.cart.Cart -> {shop=[shop/cart.py:6-6]}",
				"shop.cart -> {shop.pricing.Price=[shop/cart.py:2-2], shop.pricing=[shop/cart.py:2-2]}",
				"shop.pricing -> {shop.cart=[shop/pricing.py:2-2]}", "shop.pricing.Price -> {}",
				"shop.tax -> {shop.cart=[shop/tax.py:1-1], shop.pricing=[shop/tax.py:1-1]}");
		run(folder, "step", DependencyExtractionStep.class.getName(), "py",
				DependencyExtractionStep.INCLUDE_THIRD_PARTY_DEPENDENCIES + "=true");
		assertThat(run(folder, "dependencies", "py")).contains("shop.cart -> {os=[shop/cart.py:1-1], shop.pricing.Price");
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
