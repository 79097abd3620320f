package eu.galriro.check.framework.core;

/** The parts of a file's analysis a check needs beyond its tokens. */
public enum ECheckParameter {

	/** The shallow-parsed entities of the file. */
	ABSTRACT_SYNTAX_TREE,

	/** The resolved types of the file's variables (needs the abstract syntax tree). */
	TYPE_RESOLUTION
}
