package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Factory for parsing language features */
public final class LanguageFeatureParser {

	/** ABAP feature parser */
	public static final AbapLanguageFeatureParser ABAP = new AbapLanguageFeatureParser();

	/** C/C++ feature parser */
	public static final CppLanguageFeatureParser CPP = new CppLanguageFeatureParser();

	/** C feature parser */
	public static final CppLanguageFeatureParser C = CppLanguageFeatureParser.createParser(false);

	/** Objective-C feature parser */
	public static final ObjectiveCLanguageFeatureParser OBJECTIVE_C = new ObjectiveCLanguageFeatureParser();

	/** Objective-C++ feature parser (the C++ one) */
	public static final CppLanguageFeatureParser OBJECTIVE_CPP = CppLanguageFeatureParser.createParser(true);

	/** C# feature parser */
	public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** Java feature parser */
	public static final JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();

	/** Python feature parser */
	public static final PythonLanguageFeatureParser PYTHON = new PythonLanguageFeatureParser();

	/** Returns the matching feature parser for the given language */
	public static ILanguageFeatureParser getFeatureParser(ELanguage language) {
		// A null language fails here with a NullPointerException, because Java switches on an enum
		// through its ordinal.
		switch (language) {
		case JAVA:
			return JAVA;
		case CPP:
			return CPP;
		case C:
			return C;
		case CS:
			return CS;
		case ABAP:
			return ABAP;
		case PYTHON:
			return PYTHON;
		case OBJECTIVE_C:
			return OBJECTIVE_C;
		case OBJECTIVE_CPP:
			return OBJECTIVE_CPP;
		default:
			// Only Java, C, C++, C#, ABAP, Python, Objective-C and Objective-C++ have parsers. The
			// return below is reached only if the failed assertion does not throw, and callers then get null.
			CCSMAssert.fail("There is no feature parser for"
					+ language.getReadableName());
			return null;
		}
	}
}
