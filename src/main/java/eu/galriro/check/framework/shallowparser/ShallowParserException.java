package eu.galriro.check.framework.shallowparser;

/** Thrown if a token stream cannot be parsed or no shallow parser exists for its language. */
public class ShallowParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
