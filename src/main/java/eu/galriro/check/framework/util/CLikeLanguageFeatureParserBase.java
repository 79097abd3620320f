package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;
import eu.galriro.check.framework.util.variable.VariableWriteFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of the {@link ILanguageFeatureParser}s of C-like languages: finds names, types,
 * parameters and uses of variables and methods in the tokens of shallow entities.
 */
public abstract class CLikeLanguageFeatureParserBase implements ILanguageFeatureParser {

	/** Opening brackets that nest a comma or an assignment. */
	private static final List<ETokenType> OPENING_BRACKETS = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Closing brackets matching {@link #OPENING_BRACKETS}. */
	private static final List<ETokenType> CLOSING_BRACKETS = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** The language of this parser. */
	protected final ELanguage language;

	/** Token types that may be the name of a variable or method. */
	protected final EnumSet<ETokenType> validIdentifiers;

	/** Token types of the primitive types. */
	protected final EnumSet<ETokenType> primitiveTypes;

	/** Further token types that may denote a type. */
	protected final EnumSet<ETokenType> additionalTypeTokens;

	/** Token type of the scope separator. */
	protected final ETokenType scopeSeparatorType;

	/** Text of the scope separator. */
	protected final String scopeSeparator;

	/** Finds the uses of variables. */
	protected final CLikeVariableUseExtractor variableUseExtractor;

	/** Constructor. */
	protected CLikeLanguageFeatureParserBase(ELanguage language, EnumSet<ETokenType> validIdentifiers,
			EnumSet<ETokenType> primitiveTypes, EnumSet<ETokenType> additionalTypeTokens,
			ETokenType scopeSeparatorType, String scopeSeparator, CLikeVariableUseExtractor variableUseExtractor) {
		this.language = language;
		this.validIdentifiers = validIdentifiers;
		this.primitiveTypes = primitiveTypes;
		this.additionalTypeTokens = additionalTypeTokens;
		this.scopeSeparatorType = scopeSeparatorType;
		this.scopeSeparator = scopeSeparator;
		this.variableUseExtractor = variableUseExtractor;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the token types that may be the name of a variable or method. */
	public EnumSet<ETokenType> getValidIdentifiers() {
		return validIdentifiers;
	}

	/**
	 * Returns the return type of the method, without modifiers, or null if it has none (as a
	 * constructor).
	 */
	public String getReturnType(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int parenthesisIndex = getMethodOpeningParenthesisIndex(tokens);
		if (parenthesisIndex <= 0) {
			return null;
		}
		int nameIndex = reverseSkipToDeclaredVariableOrMethodName(tokens.subList(0, parenthesisIndex));
		if (nameIndex <= 0) {
			return null;
		}
		List<IToken> typeTokens = stripModifiers(tokens.subList(0, nameIndex));
		if (typeTokens.isEmpty()) {
			return null;
		}
		return TokenStreamTextUtils.concatTokenTexts(typeTokens);
	}

	/** Returns whether the method's return type is <code>void</code>. */
	public boolean hasVoidReturnType(ShallowEntity method) {
		return "void".equals(getReturnType(method));
	}

	/**
	 * Returns the tokens without their leading modifiers: annotations, generic parameter lists and
	 * keywords that denote no type.
	 */
	protected List<IToken> stripModifiers(List<IToken> tokens) {
		int start = 0;
		while (start < tokens.size()) {
			IToken token = tokens.get(start);
			ETokenType type = token.getType();
			if (type == ETokenType.AT_OPERATOR && start + 1 < tokens.size()) {
				start += 2;
				while (start + 1 < tokens.size() && tokens.get(start).getType() == ETokenType.DOT) {
					start += 2;
				}
				if (start < tokens.size() && tokens.get(start).getType() == ETokenType.LPAREN) {
					start = TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, ETokenType.LPAREN,
							ETokenType.RPAREN) + 1;
					if (start == 0) {
						return CollectionUtils.emptyList();
					}
				}
			} else if (type == ETokenType.LT) {
				start = skipGeneric(tokens, start) + 1;
				if (start == 0) {
					return CollectionUtils.emptyList();
				}
			} else if (type.getTokenClass() == ETokenClass.KEYWORD && !primitiveTypes.contains(type)
					&& !additionalTypeTokens.contains(type) && !validIdentifiers.contains(type)) {
				start++;
			} else {
				break;
			}
		}
		return tokens.subList(start, tokens.size());
	}

	/**
	 * Returns the index of the closing <code>&gt;</code> of the generic parameter list opened at
	 * index i, or -1.
	 */
	public int skipGeneric(List<IToken> tokens, int i) {
		int level = 0;
		for (int index = i; index < tokens.size(); index++) {
			level += genericLevelChange(tokens.get(index).getType());
			if (level <= 0) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the opening <code>&lt;</code> of the generic parameter list closed at index
	 * i, or -1.
	 */
	public int skipGenericReverse(List<IToken> tokens, int i) {
		int level = 0;
		for (int index = i; index >= 0; index--) {
			level -= genericLevelChange(tokens.get(index).getType());
			if (level <= 0) {
				return index;
			}
		}
		return -1;
	}

	/** Returns by how much the token type changes the nesting of generic parameter lists. */
	private static int genericLevelChange(ETokenType type) {
		switch (type) {
		case LT:
			return 1;
		case GT:
			return -1;
		case RSHIFT:
			return -2;
		case URSHIFT:
			return -3;
		default:
			return 0;
		}
	}

	/** Returns the index of the parenthesis that opens the parameter list in a method's tokens, or -1. */
	protected int getMethodOpeningParenthesisIndex(List<IToken> methodStartTokens) {
		for (int i = 0; i < methodStartTokens.size(); ++i) {
			ETokenType type = methodStartTokens.get(i).getType();
			if (type == ETokenType.LT) {
				i = skipGeneric(methodStartTokens, i);
				if (i < 0) {
					return -1;
				}
			} else if (type == ETokenType.LPAREN) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the name in the tokens of a variable declaration or of a method head up to
	 * its parameter list, or -1 if there is none.
	 */
	protected int reverseSkipToDeclaredVariableOrMethodName(List<IToken> callTokens) {
		int endIdx = reverseSkipPastVariableAssignment(callTokens);
		endIdx = skipTrailingParenthesisLikeConstruct(callTokens, endIdx, ETokenType.LBRACK, ETokenType.RBRACK);
		if (endIdx < 0) {
			return -1;
		}
		return TokenStreamUtils.lastTokenOfType(callTokens.subList(0, endIdx), validIdentifiers);
	}

	/**
	 * Returns the end index (exclusive) of a declaration's tokens without a trailing semicolon and
	 * without the assigned value.
	 */
	protected int reverseSkipPastVariableAssignment(List<IToken> callTokens) {
		int endIdx = callTokens.size();
		if (TokenStreamUtils.endsWith(callTokens, ETokenType.SEMICOLON)) {
			--endIdx;
		}
		int assignmentIndex = TokenStreamUtils.findFirstTopLevel(callTokens.subList(0, endIdx), ETokenType.EQ,
				OPENING_BRACKETS, CLOSING_BRACKETS);
		if (assignmentIndex != -1) {
			return assignmentIndex;
		}
		return endIdx;
	}

	/**
	 * Skips the constructs enclosed by the opening and closing type (e.g. <code>[3][4]</code>) that
	 * end right before the end index. Returns the index of the first skipped token (the end index if
	 * nothing was skipped), or -1 if a construct is not closed.
	 */
	protected int skipTrailingParenthesisLikeConstruct(List<IToken> tokens, int endIdx, ETokenType openingType,
			ETokenType closingType) {
		while (endIdx > 0 && tokens.get(endIdx - 1).getType() == closingType) {
			endIdx = TokenStreamUtils.findMatchingOpeningToken(tokens, endIdx - 2, openingType, closingType);
			if (endIdx < 0) {
				return -1;
			}
		}
		return endIdx;
	}

	/**
	 * Splits comma-separated variable declarations or parameters at their top-level commas, i.e. not
	 * within brackets or generic parameter lists.
	 */
	public List<List<IToken>> splitVariableTokens(List<IToken> tokens) {
		List<List<IToken>> parts = new ArrayList<>();
		if (tokens.isEmpty()) {
			return parts;
		}
		int nesting = 0;
		int genericNesting = 0;
		int partStart = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING_BRACKETS.contains(type)) {
				nesting++;
			} else if (CLOSING_BRACKETS.contains(type)) {
				nesting--;
			} else if (nesting == 0) {
				genericNesting = Math.max(0, genericNesting + genericLevelChange(type));
				if (type == ETokenType.COMMA && genericNesting == 0) {
					parts.add(tokens.subList(partStart, i));
					partStart = i + 1;
				}
			}
		}
		parts.add(tokens.subList(partStart, tokens.size()));
		return parts;
	}

	/** Returns the tokens of the method's parameters, one list per parameter. */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int openingIndex = getMethodOpeningParenthesisIndex(tokens);
		if (openingIndex == -1) {
			return new ArrayList<>();
		}
		int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closingIndex == -1) {
			return new ArrayList<>();
		}
		return splitVariableTokens(tokens.subList(openingIndex + 1, closingIndex));
	}

	/** Returns the name token of a single variable declaration or parameter, or null. */
	public IToken getVariableNameFromTokens(List<IToken> tokens) {
		int nameIndex = reverseSkipToDeclaredVariableOrMethodName(tokens);
		if (nameIndex < 0) {
			return null;
		}
		return tokens.get(nameIndex);
	}

	/**
	 * Returns the type of a single variable declaration or parameter without modifiers (empty if
	 * only the name is given), or null if there is no name.
	 */
	public String getVariableTypeFromTokens(List<IToken> tokens) {
		int nameIndex = reverseSkipToDeclaredVariableOrMethodName(tokens);
		if (nameIndex < 0) {
			return null;
		}
		return TokenStreamTextUtils.concatTokenTexts(stripModifiers(tokens.subList(0, nameIndex)));
	}

	/**
	 * Returns the name tokens of all variables declared in the tokens, e.g. <code>a</code> and
	 * <code>b</code> for <code>int a = 1, b;</code>.
	 */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		for (List<IToken> declaration : splitVariableTokens(TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON))) {
			IToken name = getVariableNameFromTokens(declaration);
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Returns the indices of the tokens that write the variable: assignments, increments and
	 * decrements.
	 */
	public List<Integer> getVariableWritesFromTokens(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed) {
		return variableUseExtractor.extractVariableUses(tokens, variableName, isField, isShadowed,
				VariableWriteFilter.INSTANCE);
	}

	/** Returns whether the entity is declared static. */
	public boolean isStatic(ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.STATIC);
	}

	/**
	 * Returns whether the entity is a template, i.e. starts with <code>template</code> or follows a
	 * template header.
	 */
	public boolean isTemplated(ShallowEntity entity) {
		if (TokenStreamUtils.startsWith(entity.ownStartTokens(), ETokenType.TEMPLATE)) {
			return true;
		}
		ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		return previous != null && TokenStreamUtils.startsWith(previous.ownStartTokens(), ETokenType.TEMPLATE);
	}
}
