package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the shallow parser for a language. */
public final class ShallowParserFactory {

	/** Constructor. */
	private ShallowParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a new shallow parser for the given language.
	 *
	 * @throws ShallowParserException
	 *             if there is no shallow parser for the language
	 */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		return switch (language) {
		case JAVA -> new JavaShallowParser();
		case XTEND -> new XtendShallowParser();
		case C -> new CppShallowParser(false);
		case CPP, CPP_MS_CLI -> new CppShallowParser();
		default -> throw new ShallowParserException("There is no shallow parser for " + language.getReadableName());
		};
	}
}
