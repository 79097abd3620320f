package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * {@link ILanguageUtils} for C-like languages: reads declarations, parameters and conditions from tokens and
 * shallow entities, with the help of the language's feature parser.
 */
public abstract class CLikeLanguageUtils implements ILanguageUtils {

	/** Token types that, right after a name, show that the name is not a variable (a method call). */
	public static final EnumSet<ETokenType> BASIC_NO_VARIABLE_SUCCESSORS = EnumSet.of(ETokenType.LPAREN);

	/** The language's feature parser. */
	protected final CLikeLanguageFeatureParserBase featureParser;

	/** Constructor. */
	protected CLikeLanguageUtils(CLikeLanguageFeatureParserBase featureParser) {
		this.featureParser = featureParser;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return featureParser.getLanguage();
	}

	/**
	 * Returns whether the tokens declare a variable, i.e. name a type and then the variable (and
	 * possibly its value), as <code>int x = 5;</code>.
	 */
	public boolean isVariableDeclaration(List<IToken> tokens) {
		List<IToken> declaration = featureParser.splitVariableTokens(tokens.subList(0,
				featureParser.reverseSkipPastVariableAssignment(tokens))).stream().findFirst().orElse(List.of());
		int nameIndex = featureParser.reverseSkipToDeclaredVariableOrMethodName(declaration);
		return nameIndex > 0 && !TokenStreamUtils.containsAny(declaration, ETokenType.LPAREN, ETokenType.LBRACE)
				&& !featureParser.stripModifiers(declaration.subList(0, nameIndex)).isEmpty();
	}

	/**
	 * Returns whether the type name (simple or qualified) denotes the fully qualified type: a simple
	 * name does so only if the type's namespace is imported.
	 */
	public boolean matchesFullQualifiedTypeName(String typeName, List<String> importedNamespaces,
			String fullQualifiedTypeName) {
		if (typeName.equals(fullQualifiedTypeName)) {
			return true;
		}
		return importedNamespaces.stream().anyMatch(namespace -> (namespace + "." + typeName).equals(fullQualifiedTypeName));
	}

	/**
	 * Returns the condition's tokens of an <code>if</code>, <code>while</code>, <code>do</code> or
	 * <code>for</code> statement (for <code>for</code>, the middle clause of its head).
	 */
	public List<IToken> extractConditionTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if ("do".equals(entity.getSubtype())) {
			tokens = entity.ownEndTokens();
		}
		List<IToken> headTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if ("for".equals(entity.getSubtype())) {
			List<List<IToken>> clauses = TokenStreamUtils.splitWithNesting(headTokens, ETokenType.SEMICOLON,
					ETokenType.LPAREN, ETokenType.RPAREN);
			if (clauses.size() != 3) {
				return CollectionUtils.emptyList();
			}
			return clauses.get(1);
		}
		return headTokens;
	}

	/** Returns whether the entity is declared static. */
	public boolean isStatic(ShallowEntity entity) {
		return featureParser.isStatic(entity);
	}

	/** Returns whether the type has members and all of them are static. */
	public boolean hasOnlyStaticMembers(ShallowEntity type) {
		List<ShallowEntity> members = CollectionUtils.filter(type.getChildren(),
				child -> child.getType() != EShallowEntityType.META);
		return !members.isEmpty() && members.stream().allMatch(this::isStatic);
	}

	/** Returns the names of the generic parameters of a type or method, e.g. A and B for <code>class C&lt;A, B&gt;</code>. */
	public List<String> getGenericNames(ShallowEntity entity) {
		List<String> names = new ArrayList<>();
		List<IToken> tokens = entity.ownStartTokens();
		int openingIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LT);
		if (openingIndex == -1) {
			return names;
		}
		int closingIndex = featureParser.skipGeneric(tokens, openingIndex);
		if (closingIndex == -1) {
			return names;
		}
		for (List<IToken> parameter : featureParser.splitVariableTokens(tokens.subList(openingIndex + 1, closingIndex))) {
			if (!parameter.isEmpty()) {
				names.add(parameter.getFirst().getText());
			}
		}
		return names;
	}

	/** Returns whether the method's return type is <code>void</code>. */
	public boolean hasVoidReturnType(ShallowEntity method) {
		return featureParser.hasVoidReturnType(method);
	}

	/** Returns the tokens of the method's parameters, one list per parameter. */
	public List<List<IToken>> getParameterTokens(ShallowEntity method) {
		return featureParser.getSplitParameterTokens(method);
	}

	/** Returns the name tokens of all variables declared in the tokens. */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		return featureParser.getVariableNamesFromTokens(tokens);
	}

	/**
	 * Returns the modifiers and the type (without generic parameters) of the (first) variable declared in
	 * the tokens.
	 */
	public Pair<List<String>, String> getModifiersAndTypeFromTokens(List<IToken> tokens) {
		List<IToken> declaration = featureParser
				.splitVariableTokens(TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON)).stream().findFirst()
				.orElse(List.of());
		int nameIndex = featureParser.reverseSkipToDeclaredVariableOrMethodName(declaration);
		List<String> modifiers = new ArrayList<>();
		if (nameIndex < 0) {
			return new Pair<>(modifiers, null);
		}
		List<IToken> typeTokens = featureParser.stripModifiers(declaration.subList(0, nameIndex));
		for (IToken token : declaration.subList(0, nameIndex - typeTokens.size())) {
			if (token.getType().getTokenClass() == ETokenClass.KEYWORD) {
				modifiers.add(token.getText());
			}
		}
		StringBuilder typeName = new StringBuilder();
		for (int i = 0; i < typeTokens.size(); i++) {
			if (typeTokens.get(i).getType() == ETokenType.LT) {
				i = featureParser.skipGeneric(typeTokens, i);
				if (i < 0) {
					break;
				}
			} else {
				typeName.append(typeTokens.get(i).getText());
			}
		}
		return new Pair<>(modifiers, typeName.toString());
	}

	/**
	 * Returns the index of the first token of the qualified type name (as <code>a.b.C</code>) that ends
	 * at the given index.
	 */
	public int getTypeNameStartIndex(List<IToken> tokens, int lastIndex) {
		int startIndex = lastIndex;
		while (startIndex >= 2 && tokens.get(startIndex - 1).getType() == featureParser.scopeSeparatorType
				&& featureParser.validIdentifiers.contains(tokens.get(startIndex - 2).getType())) {
			startIndex -= 2;
		}
		return startIndex;
	}

	/** Returns the name of the caught exception's variable in the tokens of a catch clause, or null. */
	public IToken getVariableNameFromCatchTokens(List<IToken> tokens) {
		List<IToken> innerTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		int size = innerTokens.size();
		if (size >= 2 && featureParser.validIdentifiers.contains(innerTokens.get(size - 1).getType())
				&& featureParser.validIdentifiers.contains(innerTokens.get(size - 2).getType())) {
			return innerTokens.get(size - 1);
		}
		return null;
	}

	/** Returns the (possibly qualified) name of the caught type in the tokens of a catch clause, or null. */
	public String getTypeNameFromCatchTokens(List<IToken> tokens) {
		List<IToken> innerTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		int lastIndex = innerTokens.size() - 1;
		if (getVariableNameFromCatchTokens(tokens) != null) {
			lastIndex--;
		}
		if (lastIndex < 0) {
			return null;
		}
		return TokenStreamTextUtils
				.concatTokenTexts(innerTokens.subList(getTypeNameStartIndex(innerTokens, lastIndex), lastIndex + 1));
	}

	/**
	 * Returns the tokens from the first opening parenthesis to the first end token (not nested in
	 * parentheses), as the declarations in a <code>for</code> (end token <code>;</code>) or a
	 * <code>try</code> head (end token <code>)</code>). Empty if the head ends before an end token.
	 */
	public List<IToken> getVariableTokensFromForLikeTokens(List<IToken> tokens, ETokenType endToken) {
		int openingIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		if (openingIndex == -1) {
			return CollectionUtils.emptyList();
		}
		int nesting = 0;
		for (int i = openingIndex + 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (nesting == 0 && type == endToken) {
				return tokens.subList(openingIndex + 1, i);
			}
			if (type == ETokenType.LPAREN) {
				nesting++;
			} else if (type == ETokenType.RPAREN && --nesting < 0) {
				break;
			}
		}
		return CollectionUtils.emptyList();
	}
}
