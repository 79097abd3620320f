/*
 * Checks Java type info extraction for fields, method parameters and statements, comparing each
 * declaration found with an expected string of modifiers, type and name.
 */
package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

/** Test for {@link JavaTypeInfoExtractor}. */
public class JavaTypeInfoExtractorTest extends TypeInfoExtractorTestBase {

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.JAVA;
	}

	/** test */
	public void testExtractFromAttribute() throws Exception {
		testExtraction("private int foo;", "private int foo");
		// Each declarator of a multi-variable field gets its own entry carrying the shared
		// modifiers and type, and the initializer of x is not part of that entry.
		testExtraction("public static int x = 5, y;", "public static int x",
				"public static int y");
		testExtraction("public final List<String> x;", "public final List x"); // TODO: Generics are thrown away here.
	}

	/** test */
	public void testExtractFromMethod() throws Exception {
		// Only the parameters are reported, not the method itself.
		testExtraction("void foo(int x) {}", "int x");
		testExtraction("void foo(int x, final List<String> z) {}", "int x",
				"final List z"); // TODO: Generics are thrown away here.
	}

	/** test */
	public void testExtractFromStatement() throws Exception {
		testExtractionAtIndex("a.b(); int x;", 1, "int x");
		testExtractionAtIndex("a.b(); for(; true;) {}", 1);
		testExtractionAtIndex("a.b(); for(int x = 3, y = 10; x < 5; x++) {}", 1, "int x", "int y");
		testExtractionAtIndex("a.b(); for(final String string : strings) {}", 1, "final String string");
		// An empty resource list declares nothing, so no extraction is expected.
		testExtraction("try () {}");
		testExtraction("try (final File f = open()) {}", "final File f");
		testExtraction("catch(Exception e) {}", "Exception e");
	}
}
