package eu.galriro.check.framework.core;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnevo.check.BundleContext;

import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.java.UnwantedImportCheck;
import eu.galriro.check.plsql.PlainSqlColumnCountCheck;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the option errors of checks registered as the analyzer registers them: an {@link ACheck} check with an
 * <code>ACheckOption</code> set of patterns and a {@link Check} check with a primitive <code>CheckOption</code>.
 */
class CheckInstanceTest {

	/** The name of the pattern option of {@link UnwantedImportCheck}. */
	private static final String PATTERNS = "Java Unwanted Imports: Patterns";

	/**
	 * An unknown option name and a value of the wrong type are rejected with a {@link CheckException}; a boxed
	 * value is accepted for a primitive option field.
	 */
	@Test
	void rejectsUnknownOptionsAndWrongTypes() throws CheckException {
		CheckInstance unwantedImports = new CheckInstance(registeredCheck(UnwantedImportCheck.class));
		assertThatThrownBy(() -> unwantedImports.setOption("Patterns", Set.of("x"))).isInstanceOf(CheckException.class)
				.hasMessageContaining("no option named \"Patterns\"");
		assertThatThrownBy(() -> unwantedImports.setOption(PATTERNS, "java\\.util\\..*"))
				.isInstanceOf(CheckException.class).hasMessageContaining("needs a value of type Set");
		CheckInstance columnCount = new CheckInstance(registeredCheck(PlainSqlColumnCountCheck.class));
		columnCount.setOption("Column Threshold", 7);
		assertThatThrownBy(() -> columnCount.setOption("Column Threshold", "7")).isInstanceOf(CheckException.class)
				.hasMessageContaining("needs a value of type Integer");
	}

	/** Returns the info of the check class as the analyzer's registry holds it. */
	private static CheckInfo registeredCheck(Class<? extends CheckImplementationBase> checkClass) {
		new BundleContext();
		return CheckRegistry.getInstance().getChecksInfos().stream().filter(info -> info.getCheckClass() == checkClass)
				.findFirst().orElseThrow();
	}
}
