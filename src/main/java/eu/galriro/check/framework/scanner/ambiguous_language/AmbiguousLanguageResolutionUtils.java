package eu.galriro.check.framework.scanner.ambiguous_language;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Decides the language of a file whose extension fits several languages by looking at its
 * content: a <code>.h</code> file is C, C++, Objective-C or Objective-C++, a <code>.m</code> file
 * Objective-C or MATLAB.
 */
public final class AmbiguousLanguageResolutionUtils {

	/** Matches block and line comments, which are removed before the content is inspected. */
	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/|//[^\\n]*", Pattern.DOTALL);

	/** Matches constructs only Objective-C (and Objective-C++) has. */
	private static final Pattern OBJECTIVE_C_CONSTRUCT = Pattern.compile(
			"(?m)^\\s*#\\s*import\\b|@(interface|implementation|protocol|end|property|synthesize|class|selector)\\b");

	/** Matches constructs C++ has but C has not. */
	private static final Pattern CPP_CONSTRUCT = Pattern.compile("\\b((namespace|virtual|nullptr|constexpr)\\b|"
			+ "template\\s*<|(public|protected|private)\\s*:)|(?<![@\\w])class\\s+\\w+\\s*[:{;]|\\w::\\w"
			+ "|#\\s*include\\s*<\\w+>");

	/** Hidden constructor. */
	private AmbiguousLanguageResolutionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the language of the file with the given path and content among those supported
	 * languages that fit the path's extension. If several fit, the content decides: Objective-C
	 * constructs (<code>#import</code>, <code>@interface</code>, ...) make it Objective-C, or
	 * Objective-C++ if C++ constructs (classes, namespaces, templates, <code>::</code>, ...) occur,
	 * too; C++ constructs alone make it C++; otherwise it is C (for <code>.m</code> files MATLAB).
	 * If the preferred language is not among the candidates, the first candidate in declaration
	 * order is returned.
	 */
	public static ELanguage getLanguageFromUniformPath(Set<ELanguage> supportedLanguages, String uniformPath,
			String content) {
		Set<ELanguage> candidates = EnumSet.noneOf(ELanguage.class);
		candidates.addAll(ELanguage.getAllLanguagesForPath(uniformPath));
		candidates.retainAll(supportedLanguages);
		CCSMAssert.isFalse(candidates.isEmpty(), "No supported language fits " + uniformPath);

		String code = COMMENT.matcher(content).replaceAll(" ");
		boolean objectiveC = OBJECTIVE_C_CONSTRUCT.matcher(code).find();
		boolean cpp = CPP_CONSTRUCT.matcher(code).find();
		List<ELanguage> preferences;
		if (objectiveC && cpp) {
			preferences = List.of(ELanguage.OBJECTIVE_CPP, ELanguage.OBJECTIVE_C, ELanguage.CPP);
		} else if (objectiveC) {
			preferences = List.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
		} else if (cpp) {
			preferences = List.of(ELanguage.CPP, ELanguage.OBJECTIVE_CPP);
		} else {
			preferences = List.of(ELanguage.C, ELanguage.MATLAB, ELanguage.CPP);
		}
		for (ELanguage language : preferences) {
			if (candidates.contains(language)) {
				return language;
			}
		}
		return candidates.iterator().next();
	}
}
