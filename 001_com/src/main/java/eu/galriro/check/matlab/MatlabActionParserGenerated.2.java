package eu.galriro.check.matlab;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import java_cup.runtime.ComplexSymbolFactory;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatlabActionParserGenerated extends lr_parser {

	/** {@inheritDoc} */
	public short[][] action_table() {
		return _action_table;
	}

	/** The reduce-goto table, unpacked from its string encoding. */
	protected static final short[][] _reduce_table = unpackFromStrings(new String[]{""});

	/** Instance of the action encapsulation class. */
	protected CUP$MatlabActionParserGenerated$actions action_obj;

	/** {@inheritDoc} */
	public short[][] reduce_table() {
		return _reduce_table;
	}

	/**
	 * Initialize the action object. This is called by the {@link lr_parser} constructor and may be overridden in
	 * inherited classes. Default implementation constructs an object of type
	 * {@link CUP$MatlabActionParserGenerated$actions}.
	 */
	protected void init_actions() {
		action_obj = new CUP$MatlabActionParserGenerated$actions(this);
	}

	/**
	 * Invoke a user supplied parse action by delegating to the action object.
	 * 
	 * @param act_num
	 *            an <code>int</code> value indicating which parse action is being preformed.
	 * @param parser
	 *            a reference to the {@link lr_parser} which is trying to parse its input.
	 * @param stack
	 *            a Stack holding the {@link Symbol}s and other objects pushed onto the parser's stack.
	 * @param top
	 *            an <code>int</code> giving the index of the top element on the parse stack.
	 */
	public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception {
		return action_obj.CUP$MatlabActionParserGenerated$do_action(act_num, parser, stack, top);
	}

	/**
	 * This method is called to indicate the initial parse state. It should return the index of the row in the parse
	 * table which corresponds to the initial state.
	 */
	public int start_state() {
		return 0;
	}

	/**
	 * This method is called to indicate the initial parse production. It should return the index of the row in the
	 * reduction table which contains the production to begin the parse with.
	 */
	public int start_production() {
		return 1;
	}

	/**
	 * This method is called to indicate the end of file symbol index.
	 */
	public int EOF_sym() {
		return 0; 
	}

	/**
	 * This method is called to indicate the error symbol index.
	 */
	public int error_sym() {
		return 1; 
	}

	/** The method which asks the scanner to do work. */
	public Symbol scan() throws Exception {
		return getScanner().next_token();
	}

	// MARK: line source error output

	/** An augmented error reporting method. By default, the location object is interpreted (with casts) as a {@link Symbol}. That way, we can get
	 * position, line, and column data for better message reporting.
	 * 
	 * @param message
	 *            the formatted error message to report.
	 * @param info
	 *            an object which is interpreted as {@link Symbol}, if possible, to generate position data for better
	 *            error output.
	 */
	public void report_error(String message, Object info) {
		LOGGER.debug(createException(message, info).getMessage());
	}

	/**
	 * Report a fatal error. Stops parsing, logs the diagnostic message and throws it as a
	 * {@link MatlabActionParserException}.
	 */
	public void report_fatal_error(String message, Object info) throws Exception {
		done_parsing();
		MatlabActionParserException exception = createException(message, info);
		LOGGER.debug( exception.getMessage());
		throw exception;
	}

	/**
	 * Report a non fatal error (ie an error token).
	 * 
	 * @param curToken
	 *            the token at which the syntax error occurred.
	 */
	public void syntax_error(Symbol curToken) {
		String errorMessage = "Syntax error";
		if (curToken instanceof ComplexSymbolFactory.ComplexSymbol) {
			ComplexSymbolFactory.ComplexSymbol cs = (ComplexSymbolFactory.ComplexSymbol) curToken;
			errorMessage += " for input symbol \"" + cs.getName() + "\" spanning from " + cs.getLeft() + ""
					+ cs.getRight();
		} else if (curToken instanceof Symbol) {
			if (curToken.left != -1)
				errorMessage += " at character " + curToken.left + " of input";
		}
		List<Integer> ids = expected_token_ids();
		LinkedList<String> list = new LinkedList<String>();
		for (Integer expected : ids) {
			list.add(symbl_name_from_id(expected));
		}
		errorMessage += "\ninstead expected token classes are " + list;
		report_error(errorMessage, curToken);
	}

	// MARK: debug managing
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/** Current collector of the debug message emitted. */
	private String debugMessages;
	

	/**
	 * This method is called by the automatically generated parser, if debug output is
	 * enabled. It appends the message to the collected debug messages. 
	 * @param message a debug message emitted.
	 */
	public void debug_message(String message) {
		debugMessages = (debugMessages == null ? "" : debugMessages) + message + '\n';
	}

	/** @return the collected debug messages. */
	public String getDebugMessages() {
		return debugMessages;
	}
	
	
	// MARK: exception helper
	
	private MatlabActionParserException createException(String message, Object info) {
		if (info instanceof Symbol) {
			Symbol symbol = (Symbol) info;
			int line = symbol.left + 1;
			int column = symbol.right + 1;
			return new MatlabActionParserException(message + " at line: " + line + ", column: " + column, line, column);
		}
		return new MatlabActionParserException(message);
	}

	/** Cup generated class to encapsulate user supplied action code. */
	class CUP$MatlabActionParserGenerated$actions {
		private final MatlabActionParserGenerated parser;

		/** Constructor */
		CUP$MatlabActionParserGenerated$actions(MatlabActionParserGenerated parser) {
			this.parser = parser;
		}

		/** Performs the parse action with the given number. */
		Symbol CUP$MatlabActionParserGenerated$do_action(int act_num, lr_parser parser, Stack stack, int top)
				throws Exception {
			throw new Exception("Invalid action number " + act_num + " found in internal parse table");
		}
	}
	
}
