package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.test.CCSMTestCaseBase;

/** Base class of the tests of the {@link ITypeInfoExtractor}s: extracts from parsed code fragments. */
public abstract class TypeInfoExtractorTestBase extends CCSMTestCaseBase {

	/** Returns the language of the extractor under test. */
	protected abstract ELanguage getLanguage();

	/** Asserts that the first entity of the code fragment declares the expected variables. */
	protected void testExtraction(String code, String... expectedVariables) throws Exception {
		testExtractionAtIndex(code, 0, expectedVariables);
	}

	/**
	 * Asserts that the top-level entity at the index of the code fragment declares the expected variables,
	 * each given as by {@link TypedVariable#toString()}.
	 */
	protected void testExtractionAtIndex(String code, int index, String... expectedVariables) throws Exception {
		ShallowEntity entity = ShallowParserFactory.createParser(getLanguage())
				.parseFragment(ScannerUtils.getTokens(code, getLanguage())).get(index);
		List<String> actualVariables = TypeInfoExtractorFactory.getTypeInfoExtractor(getLanguage(), null)
				.extract(entity).stream().map(TypedVariable::toString).toList();
		assertEquals(expectedVariables, actualVariables);
	}
}
