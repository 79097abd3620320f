package eu.galriro.check.simulink;

/** Whether a name is reserved by MATLAB (see {@link SimulinkNameChecker#getNameType(String)}). */
public enum ESimulinkReservedNameType {

	/** A reserved MATLAB keyword, such as <code>end</code>. */
	RESERVED_MATLAB_KEYWORD("a reserved MATLAB keyword"),

	/** The name of a MATLAB function or constant, such as <code>max</code> or <code>pi</code>. */
	MATLAB_FUNCTION_NAME("a MATLAB function name"),

	/** Any other name. */
	NON_RESERVED_NAME("no reserved name");

	/** The readable name, as used in finding messages ("conflicts with ..."). */
	private final String name;

	/** Constructor. */
	ESimulinkReservedNameType(String name) {
		this.name = name;
	}

	/** Returns the readable name, as used in finding messages ("conflicts with ..."). */
	public String getName() {
		return name;
	}
}
