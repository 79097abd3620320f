package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A C/C++ macro definition, parsed from the text after <code>#define</code>, e.g. <code>MAX(a, b) ((a) &gt; (b) ? (a)
 * : (b))</code>. In the replacement list, a stringification <code>#x</code> is one token.
 */
public class MacroDefinition implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Matches the texts that may be macro names. */
	private static final Pattern MACRO_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** The parameter name of an unnamed variadic parameter. */
	private static final String VA_ARGS = "__VA_ARGS__";

	/** The name of the macro. */
	public final String macroName;

	/** The replacement list without comments (empty if the macro has no replacement text). */
	public final List<IToken> replacementList;

	/** Whether this is a function-like macro. */
	public final boolean isFunctionMacro;

	/** The parameter names (empty for object-like macros); a variadic parameter comes last. */
	public final List<String> parameterNames;

	/** Whether the last parameter is variadic. */
	public final boolean hasVariadicParameter;

	/** The location of the definition. */
	public final TextRegionLocation macroDeclarationLocation;

	/** The definition text after <code>#define</code>. */
	private final String definitionText;

	/** Constructor. */
	private MacroDefinition(String definitionText, String macroName, List<IToken> replacementList,
			boolean isFunctionMacro, List<String> parameterNames, boolean hasVariadicParameter,
			TextRegionLocation macroDeclarationLocation) {
		this.definitionText = definitionText;
		this.macroName = macroName;
		this.replacementList = CollectionUtils.asUnmodifiable(new ArrayList<>(replacementList));
		this.isFunctionMacro = isFunctionMacro;
		this.parameterNames = CollectionUtils.asUnmodifiable(parameterNames);
		this.hasVariadicParameter = hasVariadicParameter;
		this.macroDeclarationLocation = macroDeclarationLocation;
	}

	/**
	 * Parses the definition text (the text after <code>#define</code>, continued lines allowed), scanning it in the
	 * given language.
	 *
	 * @throws AssertionError
	 *             if the text does not start with a macro name or a parameter list is not closed
	 */
	public static MacroDefinition parse(String definition, TextRegionLocation location, ELanguage language) {
		String text = CPreprocessingUtils.replaceLineContinuationChars(definition).trim();
		List<IToken> tokens = CollectionUtils.filter(CPreprocessingUtils.scanMacroContent(text, language),
				token -> !CPreprocessingUtils.isCommentToken(token));
		if (tokens.isEmpty() || !textCouldBeMacroName(tokens.get(0).getText())) {
			throw new AssertionError("Not a macro definition: " + definition);
		}
		IToken name = tokens.get(0);
		// function-like only if '(' follows the name without a gap
		if (tokens.size() < 2 || tokens.get(1).getType() != ETokenType.LPAREN
				|| tokens.get(1).getOffset() != name.getEndOffset() + 1) {
			return new MacroDefinition(text, name.getText(), tokens.subList(1, tokens.size()), false,
					Collections.emptyList(), false, location);
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, 2, ETokenType.LPAREN, ETokenType.RPAREN);
		if (closing < 0) {
			throw new AssertionError("Parameter list not closed in macro definition: " + definition);
		}
		List<String> parameterNames = new ArrayList<>();
		for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(tokens.subList(2, closing), ETokenType.COMMA,
				ETokenType.LPAREN, ETokenType.RPAREN)) {
			String parameterName = TokenStreamTextUtils.concatTokenTexts(parameter);
			if (!parameterName.isEmpty()) {
				parameterNames.add(parameterName);
			}
		}
		boolean hasVariadicParameter = !parameterNames.isEmpty()
				&& CollectionUtils.getLast(parameterNames).endsWith("...");
		if (hasVariadicParameter) {
			String variadicName = StringUtils.stripSuffix(CollectionUtils.getLast(parameterNames), "...");
			if (variadicName.isEmpty()) {
				variadicName = VA_ARGS;
			}
			parameterNames.set(parameterNames.size() - 1, variadicName);
		}
		return new MacroDefinition(text, name.getText(), tokens.subList(closing + 1, tokens.size()), true,
				parameterNames, hasVariadicParameter, location);
	}

	/** Returns whether the text may be the name of a macro. */
	public static boolean textCouldBeMacroName(String text) {
		return MACRO_NAME_PATTERN.matcher(text).matches();
	}

	/**
	 * Returns whether the token is a stringification (<code>#x</code> or <code># x</code>) of one of the given
	 * parameters.
	 */
	public static boolean isStringificationToken(IToken token, List<String> parameterNames) {
		String text = token.getText();
		return text.startsWith("#") && !text.startsWith("##")
				&& parameterNames.contains(StringUtils.stripPrefix(text, "#").trim());
	}

	/** Returns the parameters that occur in the replacement list, in the order of their first occurrence. */
	public List<String> getParametersThatRequireExpansion() {
		return replacementList.stream().map(IToken::getText).filter(parameterNames::contains).distinct().toList();
	}

	/** Returns the name of the variadic parameter, if any. */
	public Optional<String> getVariadicParameterName() {
		if (!hasVariadicParameter) {
			return Optional.empty();
		}
		return Optional.of(CollectionUtils.getLast(parameterNames));
	}

	/** Returns whether the name is the one of the variadic parameter. */
	public boolean isVariadicParameterName(String name) {
		return getVariadicParameterName().map(name::equals).orElse(false);
	}

	/** Returns the definition as a directive, e.g. <code>#define A(x) x + 1</code>. */
	@Override
	public String toString() {
		return "#define " + definitionText;
	}
}
