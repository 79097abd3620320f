package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of checks that report calls of methods with compatibility problems. A call is
 * recognized heuristically as <code>.name(</code> whose argument count lies in the interval
 * registered for the name; the receiver's type is not known.
 */
public abstract class JavascriptMethodCompatibilityCheckBase extends CheckImplementationBase {

	/** The argument count interval of a method without arguments. */
	protected static final int NO_ARGS = 0;

	/** The suspicious methods with their argument count intervals (minimum and maximum). */
	private final Map<String, Integer[]> suspiciousMethods = new HashMap<>();

	/** Registers the suspicious methods with {@link #addSuspiciousMethod(String, Integer...)}. */
	protected abstract void buildMethodMap();

	/** Returns the finding message for a call of the given method. */
	protected abstract String getFindingMessage(String methodName);

	/**
	 * Registers a suspicious method with the argument counts of its calls to report: one value for
	 * an exact count, or the minimum and maximum count.
	 */
	protected void addSuspiciousMethod(String methodName, Integer... argsCountInterval) {
		suspiciousMethods.put(methodName,
				new Integer[] { argsCountInterval[0], argsCountInterval[argsCountInterval.length - 1] });
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		super.initialize();
		buildMethodMap();
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : context.getAbstractSyntaxTree(getCodeViewOption())) {
			List<IToken> tokens = entity.includedTokens();
			for (int i = 1; i + 1 < tokens.size(); i++) {
				Integer[] interval = suspiciousMethods.get(tokens.get(i).getText());
				if (interval != null && tokens.get(i - 1).getType() == ETokenType.DOT
						&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
					int count = countArguments(tokens, i + 1);
					if (interval[0] <= count && count <= interval[1]) {
						createFinding(getFindingMessage(tokens.get(i).getText()), tokens.get(i));
					}
				}
			}
		}
	}

	/** Returns the number of arguments in the parenthesized list opening at the given index. */
	private static int countArguments(List<IToken> tokens, int openIndex) {
		int closeIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closeIndex == -1) {
			return -1;
		}
		if (closeIndex == openIndex + 1) {
			return 0;
		}
		return TokenStreamUtils.splitWithNesting(tokens.subList(openIndex + 1, closeIndex), ETokenType.COMMA,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES).size();
	}
}
