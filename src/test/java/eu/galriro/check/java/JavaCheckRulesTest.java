package eu.galriro.check.java;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.check.CheckRunner;

import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.java.JavaInheritanceImplementationHierarchyExtractorPhase.ClassHierarchyValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the rules of the Java checks that decide between use and non-use, through the analyzer. */
class JavaCheckRulesTest {

	/** Analyzes the Java file of the given content and returns its findings of the check, without the path. */
	private static List<String> analyze(Path folder, String code, String checkName) throws Exception {
		Path file = folder.resolve("Rules.java");
		Files.writeString(file, code);
		String path = file.toString().replace('\\', '/');
		return new CheckRunner(null, null).analyze(List.of(file)).stream()
				.filter(line -> line.contains("[" + checkName + "]")).map(line -> line.substring(path.length()))
				.toList();
	}

	/** A call counts only with a fitting number of arguments, comparisons in them included; references and annotation names count too. */
	@Test
	void privateMethodCallsMatchByNameAndArity(@TempDir Path folder) throws Exception {
		assertThat(analyze(folder, """
				class Rules {
					void run() {
						arity(1, 2);
						varargs(1, 2, 3);
						list.forEach(this::referenced);
						less(a < b, a);
						greater((a > b), b);
					}
					private void arity(int a) {
					}
					private void less(boolean x, int y) {
					}
					private void greater(boolean x, int y) {
					}
					private void varargs(int a, int... more) {
					}
					private void referenced(Object o) {
					}
					@MethodSource("source")
					void test() {
					}
					private static Object source() {
						return null;
					}
				}
				""", "cqse-avoid-unused-private-methods"))
				.containsExactly(":9: [cqse-avoid-unused-private-methods] Unused private method `arity`");
	}

	/** Reads, writes and this-qualified uses count as uses; suppressions and Lombok accessors exempt a field. */
	@Test
	void privateFieldUsesAndExemptions(@TempDir Path folder) throws Exception {
		assertThat(analyze(folder, """
				import lombok.Getter;
				class Rules {
					private int read;
					private int written;
					private int shadowed;
					@SuppressWarnings("unused")
					private int suppressed;
					@Getter
					private int lombok;
					void run(int shadowed) {
						this.written = read + shadowed;
					}
				}
				""", "cqse-java-avoid-unused-private-fields"))
				.containsExactly(":5: [cqse-java-avoid-unused-private-fields] Unused private field `shadowed`");
	}

	/** A field written outside of constructors is not reported; annotations exempt a field. */
	@Test
	void fieldCouldBeFinalOnlyWithoutLaterWrites(@TempDir Path folder) throws Exception {
		assertThat(analyze(folder, """
				class Rules {
					private int constant = 1;
					private int incremented = 1;
					private int assigned = 1;
					@Inject
					private int injected = 1;
					void run() {
						incremented++;
						this.assigned = constant + injected;
					}
				}
				""", "cqse-java-field-could-be-final"))
				.containsExactly(":2: [cqse-java-field-could-be-final] Field `constant` could be made final");
	}

	/** Names in Javadoc links and static imports count as uses; wildcard imports are never reported. */
	@Test
	void importUsesInCommentsAndStaticImports(@TempDir Path folder) throws Exception {
		assertThat(analyze(folder, """
				import java.util.Map;
				import java.util.List;
				import java.io.*;
				import static java.util.Objects.requireNonNull;
				import static java.util.Objects.isNull;
				/** See {@link Map}. */
				class Rules {
					void run(Object o) {
						requireNonNull(o);
					}
				}
				""", "cqse-java-unused-imports")).containsExactly(
				":2: [cqse-java-unused-imports] Unused import `java.util.List`",
				":5: [cqse-java-unused-imports] Unused import `java.util.Objects.isNull`");
	}

	/** Each type of a multi-catch is checked, qualified names too. */
	@Test
	void multiCatchIsCheckedPerType(@TempDir Path folder) throws Exception {
		assertThat(analyze(folder, """
				class Rules {
					void run() {
						try {
							run();
						} catch (IllegalStateException | java.lang.NullPointerException e) {
						}
					}
				}
				""", "cqse-catch-null-pointer-exception")).containsExactly(
				":5: [cqse-catch-null-pointer-exception] Catch clause catches `java.lang.NullPointerException`");
	}

	/** The hierarchy phase resolves super types through single-type imports and else the file's package. */
	@Test
	void hierarchyPhaseResolvesSuperTypes() throws Exception {
		TokenElementContext file = new TokenElementContext("a/C.java", ELanguage.JAVA, """
				package a;
				import b.Base;
				class C extends Base implements I, x.J {
				}
				""");
		List<ClassHierarchyValue> values = new JavaInheritanceImplementationHierarchyExtractorPhase().extract(file);
		assertThat(values).extracting(ClassHierarchyValue::getValue).containsExactly("b.Base", "a.I", "x.J");
		assertThat(values).extracting(value -> value.classHierarchyInfo().subclass()).containsOnly("a.C");
	}
}
