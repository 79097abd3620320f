package eu.galriro.check.framework.shallowparser.languages.base;

/**
 * The parser states shared by the C-style shallow parsers, from the outermost to the innermost.
 */
public enum EGenericParserStates {

	/** The top level of a file. */
	TOP_LEVEL,

	/** Within a module or namespace. */
	IN_MODULE,

	/** Within a type body. */
	IN_TYPE,

	/** Within a method body or block. */
	IN_METHOD
}
