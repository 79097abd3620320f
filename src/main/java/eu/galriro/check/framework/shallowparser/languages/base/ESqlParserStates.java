package eu.galriro.check.framework.shallowparser.languages.base;

/** The parser states of the shallow parsers for SQL-like languages, from the outermost to the innermost. */
public enum ESqlParserStates {

	/** The top level of a file. */
	TOP_LEVEL,

	/** Within a declaration section, e.g. of a package, module or routine. */
	IN_DECLARATIONS,

	/** Within a block of statements, e.g. a routine's body or a loop. */
	IN_BLOCK,

	/** Within a branch of a conditional statement (elsif, else, when), which ends at the next branch. */
	IN_BRANCH
}
