/*
 * Checks C# type info extraction by passing code snippets to the base class helpers and comparing
 * the declarations found with expected type and name strings. It covers foreach and using forms,
 * and catch forms that declare a variable or declare nothing.
 */
package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

/** Test for {@link CsTypeInfoExtractor}. */
public class CsTypeInfoExtractorTest extends TypeInfoExtractorTestBase {

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.CS;
	}

	/** test */
	public void testExtractFromStatement() throws Exception {
		testExtractionAtIndex("a.b(); int x;", 1, "int x");
		testExtractionAtIndex("a.b(); for(; true;) {}", 1);
		testExtractionAtIndex("a.b(); for(int x = 3, y = 10; x < 5; x++) {}", 1, "int x", "int y");
		testExtraction("foreach(string str in strings) {}", "string str");
		testExtraction("using (t) {}");
		testExtraction("using (File f = open()) {}", "File f");
		testExtraction("catch {}");
		testExtraction("catch(Exception) {}");
		testExtraction("catch(Exception e) {}", "Exception e");
	}
}
