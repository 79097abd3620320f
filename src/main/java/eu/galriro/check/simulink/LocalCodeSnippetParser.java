package eu.galriro.check.simulink;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scans and shallow-parses snippets of code in one language that stand within other files, such as the MATLAB
 * scripts of Simulink blocks.
 */
public class LocalCodeSnippetParser {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The language of the snippets. */
	private final ELanguage language;

	/** Constructor. */
	public LocalCodeSnippetParser(ELanguage language) {
		this.language = language;
	}

	/**
	 * Returns the top-level entities of the snippet, parsed without its comments; none if the snippet cannot be
	 * parsed.
	 */
	public List<ShallowEntity> parseTopLevel(String snippet) {
		List<IToken> tokens = ScannerUtils.getTokens(snippet, language).stream()
				.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
		try {
			return ShallowParserFactory.createParser(language).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			LOGGER.warn("Could not parse " + language.getReadableName() + " snippet: " + e.getMessage());
			return Collections.emptyList();
		}
	}
}
