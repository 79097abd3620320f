package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for analyzing the tokens of {@link ShallowEntity}s. */
public final class ShallowParsingUtils {

	/** The tokens that increase the nesting within a parameter list. */
	private static final EnumSet<ETokenType> OPENING_TYPES = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Constructor. */
	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the name tokens of the parameters of the given method: the last identifier of each
	 * parameter in the parentheses after the method's name (or the first parentheses if the name
	 * is not followed by any). For "f(String s, Object... rest)" these are "s" and "rest".
	 */
	public static List<IToken> extractParameterNameTokens(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int start = findParameterListStart(tokens, method.getName());
		List<IToken> names = new ArrayList<>();
		if (start == -1) {
			return names;
		}
		int depth = 0;
		IToken lastIdentifier = null;
		for (IToken token : tokens.subList(start + 1, tokens.size())) {
			ETokenType type = token.getType();
			if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.RPAREN)) {
				if (lastIdentifier != null) {
					names.add(lastIdentifier);
				}
				if (type == ETokenType.RPAREN) {
					break;
				}
				lastIdentifier = null;
			} else if (OPENING_TYPES.contains(type)) {
				depth += 1;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE
					|| type == ETokenType.GT) {
				depth -= 1;
			} else if (type == ETokenType.RSHIFT) {
				depth -= 2;
			} else if (type == ETokenType.URSHIFT) {
				depth -= 3;
			} else if (depth == 0 && type == ETokenType.IDENTIFIER) {
				lastIdentifier = token;
			}
		}
		return names;
	}

	/**
	 * Returns the index of the opening parenthesis directly after the given name, or of the first
	 * opening parenthesis if there is none such, or -1.
	 */
	private static int findParameterListStart(List<IToken> tokens, String name) {
		int firstParenthesis = -1;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.LPAREN) {
				continue;
			}
			if (i > 0 && tokens.get(i - 1).getText().equals(name)) {
				return i;
			}
			if (firstParenthesis == -1) {
				firstParenthesis = i;
			}
		}
		return firstParenthesis;
	}
}
