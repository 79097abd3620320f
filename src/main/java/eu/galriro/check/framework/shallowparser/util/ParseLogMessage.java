package eu.galriro.check.framework.shallowparser.util;

import java.io.Serializable;

/**
 * A message about a problem found while preparing or parsing a file, such as a macro definition
 * that cannot be passed on to a compiler.
 */
public class ParseLogMessage implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the component that reports the message. */
	private final String source;

	/** The message. */
	private final String message;

	/** The uniform path of the file the message is about. */
	private final String uniformPath;

	/** The 1-based line the message is about, or 0 for the whole file. */
	private final int line;

	/** Constructor. */
	public ParseLogMessage(String source, String message, String uniformPath, int line) {
		this.source = source;
		this.message = message;
		this.uniformPath = uniformPath;
		this.line = line;
	}

	/** Returns e.g. <code>CLANG_TIDY: src/a.cpp:0: message</code>. */
	@Override
	public String toString() {
		return source + ": " + uniformPath + ":" + line + ": " + message;
	}
}
