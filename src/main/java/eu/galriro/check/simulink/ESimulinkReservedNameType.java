package eu.galriro.check.simulink;

/** Whether a name is reserved by MATLAB (see {@link SimulinkNameChecker#getNameType(String)}). */
public enum ESimulinkReservedNameType {

	/** A reserved MATLAB keyword, such as <code>end</code>. */
	RESERVED_MATLAB_KEYWORD,

	/** The name of a MATLAB function or constant, such as <code>max</code> or <code>pi</code>. */
	MATLAB_FUNCTION_NAME,

	/** Any other name. */
	NON_RESERVED_NAME
}
