package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

/** An include directive of a C/C++ file: the included file's path as written, and whether it is #include_next. */
public class IncludeDirective {

	/** The included path as written, without quotes or angle brackets. */
	private final String includedFilePath;

	/** Whether the directive is #include_next. */
	private final boolean isIncludeNext;

	/** Constructor. */
	private IncludeDirective(String includedFilePath, boolean isIncludeNext) {
		this.includedFilePath = includedFilePath;
		this.isIncludeNext = isIncludeNext;
	}

	/** Returns the include directives among the tokens whose included name is given without macros. */
	public static List<IncludeDirective> createFromTokens(List<IToken> tokens) {
		List<IncludeDirective> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (!CPreprocessor.isIncludeDirectiveToken(token)) {
				continue;
			}
			String text = CPreprocessingUtils.replaceLineContinuationChars(token.getText());
			Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(text);
			if (!matcher.find()) {
				continue;
			}
			Optional<String> name = CPreprocessor.extractIncludedNameWithoutMacroExpansion(
					CPreprocessingUtils.scanMacroContent(matcher.group(1).trim(), token.getLanguage()));
			name.ifPresent(path -> result.add(new IncludeDirective(path, text.matches("#\\s*include_next[^_\\w].*"))));
		}
		return result;
	}

	/** Returns the included path as written, without quotes or angle brackets. */
	public String getIncludedFilePath() {
		return includedFilePath;
	}

	/** Returns whether the directive is #include_next. */
	public boolean isIncludeNext() {
		return isIncludeNext;
	}

	/** Returns this directive as a plain #include. */
	public IncludeDirective createCopyIgnoringIncludeNext() {
		return new IncludeDirective(includedFilePath, false);
	}
}
