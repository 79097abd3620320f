package com.melnevo.reportparser.parser;

/** Signals that an analysis report cannot be parsed. */
public class ReportParserException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
