package eu.galriro.check.framework.shallowparser;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for tests of a shallow parser, which compare the parse result in the format of
 * {@link ShallowEntity#toString()} (one line per entity, children indented).
 */
public abstract class ShallowParserTestBase {

	/** Returns the language of the parser under test. */
	protected abstract ELanguage getLanguage();

	/** Asserts that the code, parsed as a whole file, yields the expected entities. */
	protected void assertTopLevelParsedTo(String code, String expected) {
		assertThat(normalizeParseResult(parse(code, getLanguage(), false))).isEqualTo(StringUtils.normalizeLineBreaks(expected));
	}

	/** Asserts that the code, parsed as a fragment, yields the expected entities. */
	protected void assertFragmentParsedTo(String code, String expected) {
		assertThat(normalizeParseResult(parse(code, getLanguage(), true))).isEqualTo(StringUtils.normalizeLineBreaks(expected));
	}

	/**
	 * Scans the code (leaving out comments) and parses it as a fragment or as a whole file. A
	 * parse failure fails the test.
	 */
	protected List<ShallowEntity> parse(String code, ELanguage language, boolean fragment) {
		List<IToken> tokens = ScannerUtils.getTokensForTesting(code, language).stream()
				.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
		try {
			IShallowParser parser = ShallowParserFactory.createParser(language);
			if (fragment) {
				return parser.parseFragment(tokens);
			}
			return parser.parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			throw new AssertionError("Parsing failed: " + e.getMessage(), e);
		}
	}

	/** Returns the entities in the format of {@link ShallowEntity#toString()}, one after the other. */
	protected static String normalizeParseResult(List<ShallowEntity> entities) {
		StringBuilder builder = new StringBuilder();
		for (ShallowEntity entity : entities) {
			builder.append(entity);
		}
		return builder.toString();
	}
}
