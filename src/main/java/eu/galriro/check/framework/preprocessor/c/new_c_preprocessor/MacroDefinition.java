package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.predicate.PredicateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Models a C/C++ macro definition. */
public class MacroDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Pattern that matches every character that cannot be part of a C/C++ identifier. */
	private static final Pattern NO_CPP_IDENTIFIER_CHAR_PATTERN = Pattern.compile("[^A-Za-z0-9_]");

	/** The name of the macro. */
	public final String macroName;

	/**
	 * A list of tokens that represent the replacement list of the macro. If the
	 * macro has no replacement text this is an empty list.
	 */
	public final List<IToken> replacementList;

	/** <code>true</code> if this is a function-like macro. */
	public final boolean isFunctionMacro;

	/**
	 * The parameter list for this macro (empty for object-like macros).
	 */
	public final UnmodifiableList<String> parameterNames;

	/** Whether the macro is variadic. */
	public final boolean hasVariadicParameter;

	/** The location of the macro declaration. */
	public final TextRegionLocation macroDeclarationLocation;

	/** Hidden Constructor. */
	private MacroDefinition(String macroName, String replacementListString, boolean isFunctionMacro,
			List<String> parameterNames, boolean hasVariadicParameter, TextRegionLocation macroDeclarationLocation) {
		this.macroName = macroName;
		if (replacementListString.isEmpty()) {
			replacementList = Collections.emptyList();
		} else {
			replacementList = new ArrayList<>();
			for (IToken token : ScannerUtils.getTokens(replacementListString, ELanguage.CPP, "##macro##")) {
				if (isStringificationToken(token)) {
					replacementList.addAll(fixStringificationScanning(token));
				} else {
					replacementList.add(token);
				}
			}
		}

		this.isFunctionMacro = isFunctionMacro;
		this.parameterNames = CollectionUtils.asUnmodifiable(parameterNames);
		this.hasVariadicParameter = hasVariadicParameter;
		this.macroDeclarationLocation = macroDeclarationLocation;
	}

	/** Creates a macro definition object from the given macro definition string. */
	public static MacroDefinition parseMacroDefinition(String macroDefinition,
			TextRegionLocation macroDeclarationLocation) {
		try {
			// Backslash-newline continuations and tabs both become single spaces, so a multi-line
			// definition scans as one line.
			macroDefinition = macroDefinition.trim().replaceAll("\\\\\n|\t", " ");
			List<IToken> definitionTokens = NewCPreprocessingUtils.scanMacroContent(macroDefinition);
			List<IToken> definitionTokensWithoutComments = CollectionUtils.filter(definitionTokens,
					PredicateUtils.not(TokenUtils::isCommentToken));
			// An empty or comment-only definition has no token here, and get(0) throws an
			// IndexOutOfBoundsException, which the catch below does not rewrap.
			IToken macroNameToken = definitionTokensWithoutComments.get(0);

			// Case for a macro only consisting of a name
			if (definitionTokensWithoutComments.size() == 1) {
				return new MacroDefinition(macroNameToken.getText(), "", false, Collections.emptyList(), false,
						macroDeclarationLocation);
			}

			// A macro is function-like only when '(' directly follows the name with no gap. "F(x)
			// x" is function-like, while "F (x) x" is an object-like macro whose replacement is
			// "(x) x".
			boolean isFunctionMacro = definitionTokensWithoutComments.get(1).getType() == ETokenType.LPAREN
					&& definitionTokensWithoutComments.get(1).getOffset() == macroNameToken.getEndOffset() + 1;

			if (isFunctionMacro) {
				return parseFunctionMacroDefinition(definitionTokens, definitionTokensWithoutComments,
						macroDeclarationLocation);
			} else {
				return parseObjectMacro(definitionTokens, definitionTokensWithoutComments, macroDeclarationLocation);
			}
		} catch (AssertionError e) {
			// Only AssertionErrors are rewrapped, to add the macro text. Other exceptions
			// propagate unchanged.
			throw new AssertionError("Error while parsing macro: " + macroDefinition, e);
		}

	}

	/** Parses a macro definition, which is an object-like macro. */
	private static MacroDefinition parseObjectMacro(List<IToken> definitionTokens,
			List<IToken> definitionTokensWithoutComments, TextRegionLocation macroDeclarationLocation) {
		int replacementListStartIndex = 1;
		List<IToken> replacementList = Collections.emptyList();
		if (replacementListStartIndex < definitionTokensWithoutComments.size()) {
			// The start is found among the comment-free tokens, but the sublist is taken from the
			// full list, so comments inside the replacement text are kept.
			replacementList = definitionTokens.subList(definitionTokens.indexOf(definitionTokensWithoutComments.get(replacementListStartIndex)), definitionTokens.size());
		}

		IToken macroNameToken = definitionTokensWithoutComments.get(0);
		return new MacroDefinition(macroNameToken.getText(),
				TokenStreamTextUtils.concatTokenTexts(replacementList, " "), false, Collections.emptyList(), false,
				macroDeclarationLocation);
	}

	/** Parses a macro definition, which is a function-like macro. */
	private static MacroDefinition parseFunctionMacroDefinition(List<IToken> definitionTokens, List<IToken> definitionTokensWithoutComments,
			TextRegionLocation macroDeclarationLocation) {
		// The search begins after the '(' at index 1. A missing ')' yields -1, which the +1 turns
		// into 0, so the assertion below catches it. Example: for "F ( a , b ) a + b", ')' is at 5
		// and the replacement starts at 6.
		int replacementListStartIndex = TokenStreamUtils.findMatchingClosingToken(definitionTokensWithoutComments, 2,
				ETokenType.LPAREN, ETokenType.RPAREN) + 1;
		CCSMAssert.isTrue(replacementListStartIndex > 0,
				"Did not find closing parenthesis in function macro definition.");

		List<IToken> replacementList = Collections.emptyList();
		if (replacementListStartIndex < definitionTokensWithoutComments.size()) {
			replacementList = definitionTokens.subList(definitionTokens.indexOf(definitionTokensWithoutComments.get(replacementListStartIndex)), definitionTokens.size());
		}

		Pair<List<String>, Boolean> parameterInfo = parseParameterList(
				definitionTokensWithoutComments.subList(2, replacementListStartIndex - 1));
		List<String> parameterNames = parameterInfo.getFirst();
		boolean hasVariadicParameter = parameterInfo.getSecond();

		IToken macroNameToken = definitionTokensWithoutComments.get(0);
		return new MacroDefinition(macroNameToken.getText(),
				TokenStreamTextUtils.concatTokenTexts(replacementList, " "), true, parameterNames, hasVariadicParameter,
				macroDeclarationLocation);
	}

	/** Extracts the parameter list for a function-like macro. */
	private static Pair<List<String>, Boolean> parseParameterList(List<IToken> parameterList) {
		boolean hasVariadicParameter = false;
		List<String> parameterNames = CollectionUtils
				.map(TokenStreamUtils.splitWithNesting(parameterList, ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN),
						TokenStreamTextUtils::concatTokenTexts);
		// "F()" splits into a single empty piece, which is dropped so the macro ends up with zero
		// parameters.
		parameterNames.removeIf(String::isEmpty);

		// Both "..." and the named form "args..." are accepted. The named form keeps its name
		// minus the three dots, so "args..." becomes "args".
		if (!parameterNames.isEmpty() && CollectionUtils.getLast(parameterNames).endsWith("...")) {
			hasVariadicParameter = true;
			String variadicParameterName = CollectionUtils.getLast(parameterNames);

			if (variadicParameterName.equals("...")) {
				parameterNames.set(parameterNames.size() - 1, "__VA_ARGS__");
			} else {
				parameterNames.set(parameterNames.size() - 1, variadicParameterName.substring(0, variadicParameterName.length() - 3));
			}
		}

		return new Pair<>(parameterNames, hasVariadicParameter);
	}

	/**
	 * Determines whether the given token is a stringification token. This method
	 * needs to exclude the usual preprocessor directives (such as <code>#define</code>) and
	 * the concatenation operator <code>##</code>
	 */
	public static boolean isStringificationToken(IToken token) {
		String tokenText = token.getText();

		// The length check excludes a lone '#'. Only whole directive words are excluded, so
		// "#ifdef" and "#ifndef" are listed explicitly.
		return tokenText.startsWith("#") && tokenText.length() > 1 && !tokenText.startsWith("##")
				&& !Arrays.asList("define", "undef", "line", "pragma", "assert", "error", "if", "ifdef", "ifndef",
						"endif", "include").contains(NO_CPP_IDENTIFIER_CHAR_PATTERN.split(tokenText.substring(1), 2)[0]);
	}

	/**
	 * Fixes a stringification token. The C/C++ scanners may include characters
	 * after the stringified identifier in the same token.
	 *
	 * This method splits the token at the first non-identifier character after the
	 * identifier and scans the remaining text separately.
	 */
	private static List<? extends IToken> fixStringificationScanning(IToken token) {
		List<IToken> result = new ArrayList<>();
		// Work list: the text after a stringified identifier is rescanned and queued again,
		// because it may hold another stringification, as in "#a#b".
		Deque<IToken> tokensToFix = new ArrayDeque<>(Collections.singletonList(token));

		while (!tokensToFix.isEmpty()) {
			IToken currentToken = tokensToFix.poll();

			if (!MacroDefinition.isStringificationToken(currentToken)) {
				result.add(currentToken);
				continue;
			}

			String text = currentToken.getText();

			/* To find the first non-identifier character, we need to ignore
			 * whitespaces between '#' and the macro name. */
			int indexOfNonWhitespace = 1;
			// Only spaces are skipped here. Tabs have already become spaces in
			// parseMacroDefinition.
			while (indexOfNonWhitespace < text.length() && text.charAt(indexOfNonWhitespace) == ' ') {
				indexOfNonWhitespace++;
			}

			// Establish the first non-identifier character in the token
			int indexOfNonIdentifierChar = StringUtils.indexOfMatch(text.substring(indexOfNonWhitespace),
					NO_CPP_IDENTIFIER_CHAR_PATTERN) + indexOfNonWhitespace;
			// indexOfMatch returns -1 when every remaining character belongs to the identifier, so
			// the sum drops below indexOfNonWhitespace and the token is kept whole. Example: for
			// "#x+1" the split point is 2, giving "#x" and "+1".
			if (indexOfNonIdentifierChar < indexOfNonWhitespace) {
				result.add(currentToken);
				continue;
			}

			// At this point, we have a valid stringification token at the beginning

			// Create the token return list by using the scanner again.
			result.add(NewCPreprocessingUtils.scanMacroContent(text.substring(0, indexOfNonIdentifierChar)).get(0));
			NewCPreprocessingUtils.scanMacroContent(text.substring(indexOfNonIdentifierChar))
					.forEach(tokensToFix::add);
		}

		return result;
	}

	/**
	 * Returns the parameters that may be expanded, since they appear in the
	 * replacement list of this macro.
	 */
	public List<String> getParametersThatRequireExpansion() {
		// The parameters are returned in order of first appearance in the replacement list, each
		// at most once.
		return replacementList.stream()
				.map(IToken::getText)
				.filter(parameterNames::contains)
				.distinct()
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		if (isFunctionMacro) {
			String parameterList = "";
			for (int i = 0; i < parameterNames.size(); i++) {
				if (i != 0) {
					parameterList += ", ";
				}

				String parameter = parameterNames.get(i);
				boolean isLastAndVariadicParameter = hasVariadicParameter && i == parameterNames.size() - 1;
				// This reverses the "..." to "__VA_ARGS__" mapping made in parseParameterList, so
				// the printed signature matches the source form.
				if (isLastAndVariadicParameter && parameter.equals("__VA_ARGS__")) {
					parameterList += "...";
				} else if (isLastAndVariadicParameter) {
					parameterList += parameter + "...";
				} else {
					parameterList += parameter;
				}
			}
			return "#define " + macroName + "(" + parameterList + ") "
					+ TokenStreamTextUtils.concatTokenTexts(replacementList, " ");
		} else {
			return "#define " + macroName + " " + TokenStreamTextUtils.concatTokenTexts(replacementList, " ");
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MacroDefinition that = (MacroDefinition) o;
		// The declaration location is part of equality, so identical definitions at different
		// places are not equal. hashCode uses the same fields.
		return isFunctionMacro == that.isFunctionMacro && hasVariadicParameter == that.hasVariadicParameter
				&& macroName.equals(that.macroName) && replacementList.equals(that.replacementList)
				&& parameterNames.equals(that.parameterNames)
				&& macroDeclarationLocation.equals(that.macroDeclarationLocation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(macroName, replacementList, isFunctionMacro, parameterNames, hasVariadicParameter,
				macroDeclarationLocation);
	}

}
