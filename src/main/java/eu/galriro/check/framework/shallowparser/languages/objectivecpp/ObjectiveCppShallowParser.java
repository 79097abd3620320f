package eu.galriro.check.framework.shallowparser.languages.objectivecpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.languages.objectivec.ObjectiveCShallowParser;

import java.util.EnumSet;

/** Shallow parser for Objective-C++: the Objective-C rules on top of the C++ rules. */
public class ObjectiveCppShallowParser extends ObjectiveCShallowParser {

	/** The token types that may be names in Objective-C (retain is a keyword of the scanner). */
	public static final EnumSet<ETokenType> VALID_OBJECTIVE_C_IDENTIFIERS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.RETAIN);

	/** Constructor. */
	public ObjectiveCppShallowParser() {
		super(true);
	}
}
