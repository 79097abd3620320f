package eu.galriro.check.framework.shallowparser.framework;

/** The coarse kinds of {@link ShallowEntity}s a shallow parser produces. */
public enum EShallowEntityType {

	/** A field, global variable, enum literal or similar declaration. */
	ATTRIBUTE,

	/** Meta information such as package, import or annotation. */
	META,

	/** A method, function, constructor, initializer or lambda. */
	METHOD,

	/** A module, namespace or similar container. */
	MODULE,

	/** A statement within a method. */
	STATEMENT,

	/** A type such as a class, interface or enum. */
	TYPE
}
