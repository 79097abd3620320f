package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.test.CCSMTestCaseBase;

/** Base class of the tests of {@link ILanguageUtils}: tokenizes and parses code in the utils' language. */
public abstract class LanguageUtilsTestBase<T extends ILanguageUtils> extends CCSMTestCaseBase {

	/** The utils under test. */
	protected final T utils;

	/** Constructor. */
	protected LanguageUtilsTestBase(T utils) {
		this.utils = utils;
	}

	/** Returns the tokens of the code. */
	protected List<IToken> tokenize(String code) {
		return ScannerUtils.getTokens(code, utils.getLanguage());
	}

	/** Parses the code as a fragment and returns its first top-level entity. */
	protected ShallowEntity parseFragment(String code) throws ShallowParserException {
		return parseFragmentAtIndex(code, 0);
	}

	/** Parses the code as a fragment and returns the top-level entity at the index. */
	protected ShallowEntity parseFragmentAtIndex(String code, int index) throws ShallowParserException {
		return ShallowParserFactory.createParser(utils.getLanguage()).parseFragment(tokenize(code)).get(index);
	}

	/** Parses the code as a file and returns its first top-level entity. */
	protected ShallowEntity parseTopLevel(String code) throws ShallowParserException {
		return ShallowParserFactory.createParser(utils.getLanguage()).parseTopLevel(tokenize(code)).getFirst();
	}

	/** Asserts that the tokens are those of the expected code. */
	protected void assertTokens(String expectedCode, List<IToken> actual) {
		assertEquals(TokenStreamTextUtils.concatTokenTexts(tokenize(expectedCode), " "),
				TokenStreamTextUtils.concatTokenTexts(actual, " "));
	}
}
