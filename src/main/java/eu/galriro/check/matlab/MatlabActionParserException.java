package eu.galriro.check.matlab;

/** Thrown if MATLAB action code cannot be parsed. */
public class MatlabActionParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The 1-based line of the error, -1 if unknown. */
	private final int line;

	/** The 1-based column of the error, -1 if unknown. */
	private final int column;

	/** Constructor for an error at an unknown position. */
	public MatlabActionParserException(String message) {
		this(message, -1, -1);
	}

	/** Constructor for an error at the given position. */
	public MatlabActionParserException(String message, int line, int column) {
		super(message);
		this.line = line;
		this.column = column;
	}

	/** Returns the 1-based line of the error, -1 if unknown. */
	public int getLine() {
		return line;
	}

	/** Returns the 1-based column of the error, -1 if unknown. */
	public int getColumn() {
		return column;
	}
}
