package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Implementation of "cqse-include-directives-should-not-be-preceded-by-code". */
@Check(id = "cqse-include-directives-should-not-be-preceded-by-code",
		languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class IncludeDirectivesShouldNotBePrecededByCodeCheck extends CheckImplementationBase {

	/** File header in Objective-C interface files often contain this macro. */
	private static final String FOUNDATION_EXPORT_MACRO = "FOUNDATION_EXPORT";

	/**
	 * Used to extract interface name from header import expressions. Match group one contains the
	 * interface name for which the category is implemented here.
	 */
	private static final Pattern CATEGORY_HEADER_IMPORT_PATTERN = Pattern.compile(
			"#\\s*(?:import|include)\\s*[<\"]" + // prefix
					"([^\">+/]*)\\+" + // match group one; interface name followed by "+"; one word
					"[^\">]*[\">]"); // postfix

	// Reports every include that comes after the first code token. Unpreprocessed filtered tokens
	// are used so that the directives themselves are still present.
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		IToken lastIncludeToken = null;
		boolean hadCode = false;
		Set<String> interfacesDeclaredBefore = new HashSet<>();

		if (CppCheckUtils.isHeaderFile(context.getUniformPath())
				&& tokens.stream().anyMatch(t -> t.getType() == ETokenType.TEMPLATE)) {
			// To avoid false positives, findings in header files containing templates are
			// suppressed entirely.
			return;
		}

		for (int index = 0; index < tokens.size(); index++) {
			IToken token = tokens.get(index);

			// Header files containing templates already returned before the loop, so no findings
			// are stored for them.
			if (token.getType() == ETokenType.TEMPLATE
					&& CppCheckUtils.isHeaderFile(context.getUniformPath()) ) {
				// To avoid false positives, findings in header files containing templates are
				// suppressed entirely.
				return;
			}

			if (LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP.contains(token.getLanguage())
					&& (FOUNDATION_EXPORT_MACRO.equals(token.getText())
							|| token.getType() == ETokenType.IMPORT)) {
				// Skips a `FOUNDATION_EXPORT` or `@import` declaration up to its semicolon, so its
				// tokens never count as code. The loop increment then resumes after the semicolon.
				index = indexOfDeclarationEnd(tokens, index);
			} else {
				// The token after `@interface` is taken as the interface name, so later category
				// imports of that interface are tolerated.
				if (token.getType() == ETokenType.INTERFACE && (index + 1 < tokens.size())) {
					interfacesDeclaredBefore.add(tokens.get(index + 1).getText());
				}
				if (isCodeToken(token, lastIncludeToken)) {
					hadCode = true;
				} else {
					// Include tokens start with "#", so isCodeToken never marks them as code and
					// they always reach this branch.
					if (hadCode && token.getType() == ETokenType.PREPROCESSOR_INCLUDE
							&& !isCategoryOfInterfaceDeclaredBefore(token, interfacesDeclaredBefore)) {
						buildFinding("Includes shall only be preceded by preprocessor statements or comments",
								buildLocation().forToken(token)).createAndStore();
					}
					// This is updated even when the include was reported, so macros on its line
					// are still accepted.
					if (token.getType() == ETokenType.PREPROCESSOR_INCLUDE) {
						lastIncludeToken = token;
					}
				}
			}
		}
	}

	/**
	 * Determine if the passed token is the header import for a category whose interface has already
	 * been imported.
	 */
	private static boolean isCategoryOfInterfaceDeclaredBefore(IToken token,
			Set<String> interfacesDeclaredBefore) {
		if (!LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP.contains(token.getLanguage())) {
			return false;
		}

		Matcher matcher = CATEGORY_HEADER_IMPORT_PATTERN.matcher(token.getText());
		// For example, `#import "Foo+Bar.h"` yields "Foo" in group one and is accepted if
		// `@interface Foo` appeared earlier.
		return matcher.find() && interfacesDeclaredBefore.contains(matcher.group(1));
	}

	/**
	 * Returns the index of the declaration end for a declaration whose start token is located at
	 * the passed index. If no end is found, the index of the end of the tokens list is returned.
	 *
	 * @param tokens
	 *            the list of all relevant tokens
	 * @param declarationStartIndex
	 *            the index whose token is the declaration start token
	 * @return the index of the matching end token.
	 */
	private static int indexOfDeclarationEnd(List<IToken> tokens, int declarationStartIndex) {
		int semicolonIndex = TokenStreamUtils.firstTokenMatching(tokens, declarationStartIndex,
				ITokenMatcher.anyOfType(ETokenType.SEMICOLON));
		if (semicolonIndex == -1) {
			// Returning the last index makes the caller's loop end, so the rest of the file is
			// treated as part of the declaration.
			return tokens.size() - 1;
		}

		return semicolonIndex;
	}

	/**
	 * Determines if the passed token is code.
	 *
	 * @param lastIncludeToken
	 *            null, if no include was encountered yet
	 */
	private static boolean isCodeToken(IToken token, IToken lastIncludeToken) {
		// This accepts a macro call such as `FOO(a, 1)` written on the same line as the last
		// include.
		if (lastIncludeToken != null
				&& token.getLineNumber() == lastIncludeToken.getLineNumber()
				&& (token.getType() == ETokenType.IDENTIFIER
						|| token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
						|| token.getType() == ETokenType.LPAREN
						|| token.getType() == ETokenType.RPAREN
						|| token.getType() == ETokenType.COMMA)) {
			// macros in the same line as an #include are fine.
			return false;
		}

		String text = token.getText();
		// Directives ("#"), comments ("/"), "__"-prefixed names, braces and the parts of `extern
		// "C" {` are not counted as code.
		return !text.startsWith("#") && !text.startsWith("/") && !text.startsWith("__")
				&& token.getType() != ETokenType.LBRACE && token.getType() != ETokenType.RBRACE
				&& token.getType() != ETokenType.EXTERN && !text.equals("\"C\"");
	}
}
