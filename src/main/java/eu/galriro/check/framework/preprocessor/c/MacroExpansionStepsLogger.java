package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.MacroInvocationPreprocessor.TokenDisablingContext;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the steps of macro expansions on the debug level, indented by the nesting depth of the expansion, e.g. to
 * find out why a macro expands as it does. {@link #NO_OP} logs nothing.
 */
public class MacroExpansionStepsLogger {

	/** The logger that logs nothing. */
	public static final MacroExpansionStepsLogger NO_OP = new MacroExpansionStepsLogger(false);

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether steps are logged. */
	private final boolean enabled;

	/** The nesting depth of the current expansion. */
	private int nestingDepth = 0;

	/** Constructor for a logger that logs the steps. */
	public MacroExpansionStepsLogger() {
		this(true);
	}

	/** Constructor. */
	private MacroExpansionStepsLogger(boolean enabled) {
		this.enabled = enabled;
	}

	/** Logs the message with the tokens, the tokens that follow them and the disabling context. */
	public void logStatusMessage(List<IToken> tokens, List<IToken> successorTokens, String message,
			TokenDisablingContext context) {
		logStatusMessage(tokens, () -> message + " (followed by " + TokenStreamTextUtils.concatTokenTexts(successorTokens,
				" ") + ")", context);
	}

	/** Logs the message with the tokens and the disabling context. */
	public void logStatusMessage(List<IToken> tokens, String message, TokenDisablingContext context) {
		logStatusMessage(tokens, () -> message, context);
	}

	/** Logs the (lazily computed) message with the tokens and the disabling context. */
	public void logStatusMessage(List<IToken> tokens, Supplier<String> message, TokenDisablingContext context) {
		if (!enabled) {
			return;
		}
		logStatusMessage(message.get(), () -> TokenStreamTextUtils.concatTokenTexts(tokens, " ") + " " + context);
	}

	/** Logs the title with the (lazily computed) details. */
	public void logStatusMessage(String title, Supplier<String> details) {
		if (enabled && LOGGER.isDebugEnabled()) {
			LOGGER.debug("  ".repeat(nestingDepth) + title + ": " + details.get());
		}
	}

	/** Increments the nesting depth. */
	public void incrementNestingDepth() {
		nestingDepth++;
	}

	/** Decrements the nesting depth. */
	public void decrementNestingDepth() {
		nestingDepth--;
	}
}
