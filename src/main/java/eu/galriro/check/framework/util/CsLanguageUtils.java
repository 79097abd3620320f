package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link ILanguageUtils} for C#. */
public class CsLanguageUtils extends CLikeLanguageUtils {

	/** The C# feature parser. */
	private final CsLanguageFeatureParser csFeatureParser;

	/** Constructor. */
	public CsLanguageUtils() {
		this(new CsLanguageFeatureParser());
	}

	/** Constructor. */
	private CsLanguageUtils(CsLanguageFeatureParser featureParser) {
		super(featureParser);
		this.csFeatureParser = featureParser;
	}

	/** Returns the namespace that the using directive imports, or null if it is no import (e.g. an alias). */
	public String getImportName(ShallowEntity entity) {
		if (!csFeatureParser.isImport(entity)) {
			return null;
		}
		return csFeatureParser.getImportName(entity);
	}

	/**
	 * Returns whether the method is an event handler: it returns <code>void</code> and takes an
	 * <code>object</code> and an event argument (a type whose name ends with <code>EventArgs</code>).
	 */
	public boolean isEventHandler(ShallowEntity method) {
		List<List<IToken>> parameters = getParameterTokens(method);
		return hasVoidReturnType(method) && parameters.size() == 2
				&& "object".equals(featureParser.getVariableTypeFromTokens(parameters.get(0)))
				&& String.valueOf(featureParser.getVariableTypeFromTokens(parameters.get(1))).endsWith("EventArgs");
	}

	/** Returns whether the type or method is declared <code>partial</code>. */
	public boolean isPartial(ShallowEntity entity) {
		return TokenStreamUtils.getTokenByTypeAndText(entity.ownStartTokens(), "partial",
				CollectionUtils.asHashSet(ETokenType.IDENTIFIER)) != null;
	}

	/**
	 * Returns the names (with type arguments) of the base class and interfaces of the type, as written after
	 * the colon of its head.
	 */
	public List<String> getParentNames(ShallowEntity type) {
		List<IToken> tokens = type.ownStartTokens();
		List<String> names = new ArrayList<>();
		int colonIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.COLON);
		for (int i = 0; i < colonIndex; i++) {
			if ("where".equals(tokens.get(i).getText())) {
				colonIndex = -1;
			}
		}
		if (colonIndex == -1) {
			return names;
		}
		int endIndex = colonIndex + 1;
		while (endIndex < tokens.size() && tokens.get(endIndex).getType() != ETokenType.LBRACE
				&& !"where".equals(tokens.get(endIndex).getText())) {
			endIndex++;
		}
		for (List<IToken> parent : featureParser.splitVariableTokens(tokens.subList(colonIndex + 1, endIndex))) {
			names.add(TokenStreamTextUtils.concatTokenTexts(parent));
		}
		return names;
	}

	/**
	 * Returns the names of the variables declared in the head of a <code>for</code> (end token
	 * <code>;</code>) or <code>using</code> (end token <code>)</code>); empty if it declares none.
	 */
	public List<IToken> getVariableNamesFromForLikeTokens(List<IToken> tokens, ETokenType endToken) {
		List<IToken> variableTokens = getVariableTokensFromForLikeTokens(tokens, endToken);
		if (!isVariableDeclaration(variableTokens)) {
			return CollectionUtils.emptyList();
		}
		return getVariableNamesFromTokens(variableTokens);
	}

	/** Returns the names of the variables (fields or locals) declared in the tokens. */
	public List<IToken> getVariableDeclarationNamesFromTokens(List<IToken> tokens) {
		return getVariableNamesFromTokens(tokens);
	}
}
