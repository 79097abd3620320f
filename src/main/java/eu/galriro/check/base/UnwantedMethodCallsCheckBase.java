package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.java.StaticMethodCallRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Base class for checks that report calls to a specified set of unwanted
 * methods in statements.
 */
public abstract class UnwantedMethodCallsCheckBase extends CheckImplementationBase {

	/** logger for this class */
	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Returns a set of unwanted methods for this check. Usage of following methods
	 * results in a finding.
	 */
	protected abstract Set<String> getUnwantedMethods();

	/**
	 * This method allows to suppress findings. It is called for every detected
	 * unwanted method call. Overwrite this method to ignore specific calls.
	 * 
	 * @param tokens
	 *            The tokens of the statement.
	 * @param currentIndex
	 *            The index of the "method-call starting token"
	 * @param methodName
	 *            the fully qualified name of the called method.
	 * @return true if the current method has to be ignored, otherwise false.
	 */
	protected boolean shouldIgnoreMethod(List<IToken> tokens, int currentIndex, String methodName) {
		return false;
	}

	@Override
	public void execute() throws CheckException {
		// A set that is empty, or that holds only the empty name, counts as unconfigured. The
		// check then only logs and returns without creating findings.
		if (getUnwantedMethods().isEmpty() || (getUnwantedMethods().size() == 1 && getUnwantedMethods().contains(""))) {
			logger.info("An option needs to be configured for {} to produce findings", getClass().getSimpleName());
			return;
		}

		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// Start and end tokens are scanned as separate lists, so a call that spans both lists
			// is not recognized.
			processTokens(statement.ownStartTokens());
			processTokens(statement.ownEndTokens());
		}
	}

	/** Searches for calls to unwanted methods in the given tokens and creates findings. */
	protected void processTokens(List<IToken> tokensToProcess) throws CheckException {
		// Findings come out grouped by unwanted method in the set's iteration order, not in source
		// order. One statement calling two unwanted methods gives two findings.
		for (UnwantedMethodCall unwantedMethodCall : findUnwantedMethodCalls(tokensToProcess)) {
			buildFinding(getFindingMessage(unwantedMethodCall.methodName()),
					buildLocation().betweenTokens(unwantedMethodCall.startToken, unwantedMethodCall.endToken()))
							.createAndStore();
		}

	}

	/** Builds the message string for a detected call of the passed unwanted method. */
	protected String getFindingMessage(String unwantedMethodCall) {
		return "Method " + MarkupUtils.formatAsSourceCode(unwantedMethodCall) + " should not be called";
	}

	/** Searches the passed tokens for calls to unwanted methods. */
	protected List<UnwantedMethodCall> findUnwantedMethodCalls(List<IToken> tokensToProcess) {
		List<UnwantedMethodCall> foundUnwantedCalls = new ArrayList<>();
		for (String methodName : getUnwantedMethods()) {
			StaticMethodCallRecognizer recognizer = new StaticMethodCallRecognizer(methodName);
			for (Integer index : recognizer.findCallsInTokens(tokensToProcess)) {
				// Suppression receives the recognizer's fully qualified name, which may differ
				// from the configured name.
				if (shouldIgnoreMethod(tokensToProcess, index, recognizer.getFullQualifiedMethodName())) {
					continue;
				}
				// The index marks the call's first token. The end token lies getTokenLength()
				// tokens further on, so a call found at index 3 with length 4 ends at token 7.
				// That position must exist within the same token list.
				foundUnwantedCalls.add(new UnwantedMethodCall(recognizer.getFullQualifiedMethodName(),
						tokensToProcess.get(index), tokensToProcess.get(index + recognizer.getTokenLength())));
			}
		}
		return foundUnwantedCalls;
	}

	/**
	 * Represents a single occurrence of a call to an unwanted method.
	 */
	protected static record UnwantedMethodCall(String methodName, IToken startToken, IToken endToken) {

	}

}
