package eu.galriro.check.framework.statements;

/** A variable defined by a statement or other shallow entity. */
public class VariableDefinition {

	/** The name of the variable. */
	private final String name;

	/** Constructor. */
	public VariableDefinition(String name) {
		this.name = name;
	}

	/** Returns the name of the variable. */
	public String getName() {
		return name;
	}
}
