package eu.galriro.check.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Map;

/**
 * Detects methods that look like a standard method (e.g. {@link Object#equals(Object)}) but are not an override
 * of it: their name differs from the standard name only in case, or their parameter count differs.
 */
public class SuspiciousMethodDetector {

	/** Change of the nesting depth of angle brackets by token type. */
	private static final Map<ETokenType, Integer> ANGLE_DEPTH_CHANGES = Map.of(ETokenType.LT, 1, ETokenType.GT, -1,
			ETokenType.RSHIFT, -2, ETokenType.URSHIFT, -3);

	/** Change of the nesting depth of brackets by token type. */
	private static final Map<ETokenType, Integer> BRACKET_DEPTH_CHANGES = Map.of(ETokenType.LPAREN, 1,
			ETokenType.RPAREN, -1, ETokenType.LBRACK, 1, ETokenType.RBRACK, -1, ETokenType.LBRACE, 1,
			ETokenType.RBRACE, -1);

	/** The name of the standard method. */
	private final String methodName;

	/** The parameter count of the standard method. */
	private final int parameterCount;

	/** Constructor. */
	public SuspiciousMethodDetector(String methodName, int parameterCount) {
		this.methodName = methodName;
		this.parameterCount = parameterCount;
	}

	/** Returns whether the method entity is named like the standard method but has another signature. */
	public boolean isSuspicious(ShallowEntity method) {
		String name = method.getName();
		if (name == null || !name.equalsIgnoreCase(methodName)) {
			return false;
		}
		return !name.equals(methodName) || countParameters(method.ownStartTokens(), name) != parameterCount;
	}

	/** Returns the number of parameters in the parameter list following the method name in the header. */
	private static int countParameters(List<IToken> headerTokens, String name) {
		int nameIndex = 0;
		while (nameIndex + 1 < headerTokens.size() && !(headerTokens.get(nameIndex).getText().equals(name)
				&& headerTokens.get(nameIndex + 1).getType() == ETokenType.LPAREN)) {
			nameIndex++;
		}
		int commas = 0;
		boolean hasTokens = false;
		int bracketDepth = 0;
		int angleDepth = 0;
		for (IToken token : headerTokens.subList(nameIndex, headerTokens.size())) {
			ETokenType type = token.getType();
			bracketDepth += BRACKET_DEPTH_CHANGES.getOrDefault(type, 0);
			if (bracketDepth == 0 && type == ETokenType.RPAREN) {
				break;
			}
			if (bracketDepth == 1 && type != ETokenType.LPAREN) {
				hasTokens = true;
				angleDepth = Math.max(0, angleDepth + ANGLE_DEPTH_CHANGES.getOrDefault(type, 0));
				if (type == ETokenType.COMMA && angleDepth == 0) {
					commas++;
				}
			}
		}
		if (!hasTokens) {
			return 0;
		}
		return commas + 1;
	}
}
