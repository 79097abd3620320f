package eu.galriro.check.framework.shallowparser.languages.objectivec;

import static eu.galriro.check.framework.scanner.ETokenType.IMPORT;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;

/**
 * Shallow parser for Objective-C: the rules of {@link ObjectiveCTypeRules} (interfaces, implementations, protocols,
 * forward declarations, structs and enums), {@link ObjectiveCClassElementRules} (functions, Objective-C methods,
 * properties, attributes, global variables) and {@link ObjectiveCBlockRules}, plus META entities for
 * <code>@import</code>, on top of the C rules of {@link CppShallowParser}.
 */
public class ObjectiveCShallowParser extends CppShallowParser {

	/** Constructor. */
	public ObjectiveCShallowParser() {
		this(false);
	}

	/** Constructor for Objective-C on top of C++ or, if isCpp is false, C. */
	protected ObjectiveCShallowParser(boolean isCpp) {
		super(isCpp, parser -> {
			parser.inState(TOP_LEVEL).sequence(IMPORT).skipBefore(SEMICOLON).createNode(META, "@import")
					.sequence(SEMICOLON).endNode();
			new ObjectiveCTypeRules(parser).contributeRules();
			new ObjectiveCClassElementRules(parser).contributeRules();
			new ObjectiveCBlockRules(parser).contributeRules();
		});
	}
}
