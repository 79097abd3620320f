/*
 * Maps each language to a freshly built shallow parser through one switch, so no parser instance
 * is shared between callers. Several languages share a parser class: C and C++ both get the C++
 * parser, built with different constructor arguments, and CPP_MS_CLI gets the same parser as CPP.
 * Any language without a case ends in a checked ShallowParserException, which callers such as the
 * test base turn into a failure.
 */
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.abapcds.AbapCdsShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.shallowparser.languages.gosu.GosuShallowParser;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.objectivec.ObjectiveCShallowParser;
import eu.galriro.check.framework.shallowparser.languages.objectivecpp.ObjectiveCppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser;
import eu.galriro.check.framework.shallowparser.languages.esql.EsqlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.javascript.JavaScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser;
import eu.galriro.check.framework.shallowparser.languages.plsql.PlsqlShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;
import eu.galriro.check.framework.shallowparser.languages.sqlscript.SqlScriptShallowParser;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the shallow parser for a language. */
public final class ShallowParserFactory {

	/** Constructor. */
	private ShallowParserFactory() {
		// Throwing here makes every instantiation fail, including one by reflection, so the class
		// is used only through its static method.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a new shallow parser for the given language.
	 *
	 * @throws ShallowParserException
	 *             if there is no shallow parser for the language
	 */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		// The default branch catches every enum constant not listed, so a newly added ELanguage
		// constant gets the exception until a case is added for it.
		return switch (language) {
		case JAVA -> new JavaShallowParser();
		case XTEND -> new XtendShallowParser();
		case ABAP -> new AbapShallowParser();
		case ABAP_CDS -> new AbapCdsShallowParser();
		// C reuses the C++ parser class, built with the argument false, whereas CPP uses the
		// no-argument constructor.
		case C -> new CppShallowParser(false);
		// CPP_MS_CLI is parsed exactly like CPP.
		case CPP, CPP_MS_CLI -> new CppShallowParser();
		case OBJECTIVE_C -> new ObjectiveCShallowParser();
		case OBJECTIVE_CPP -> new ObjectiveCppShallowParser();
		case PLSQL -> new PlsqlShallowParser();
		case ESQL -> new EsqlShallowParser();
		case SQLSCRIPT -> new SqlScriptShallowParser();
		case PYTHON -> new PythonShallowParser();
		case JAVASCRIPT -> new JavaScriptShallowParser();
		case CS -> new CsShallowParser();
		case GOSU -> new GosuShallowParser();
		case MATLAB -> new MatlabShallowParser();
		// The message uses the readable name, e.g. in the assertion error that
		// ShallowParserTestBase wraps around it.
		default -> throw new ShallowParserException("There is no shallow parser for " + language.getReadableName());
		};
	}
}
