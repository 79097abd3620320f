package eu.galriro.check.simulink;

/** The rules a name in a Simulink model can break (see {@link SimulinkNameChecker}). */
public enum ESimulinkNameCheckType {

	/** The name holds characters other than single-byte letters, digits and underscores. */
	ALPHANUMERIC_CHARACTER_USAGE,

	/** The name starts with a digit. */
	NAME_STARTS_WITH_NUMBER,

	/** The name holds consecutive underscores. */
	CONSECUTIVE_UNDERSCORES_USAGE,

	/** The name starts with an underscore. */
	NAME_STARTS_WITH_UNDERSCORE,

	/** The name ends with an underscore. */
	NAME_ENDS_WITH_UNDERSCORE,

	/** The name is a reserved MATLAB keyword. */
	NAME_IS_RESERVED_MATLAB_KEYWORD,

	/** The name is the name of a MATLAB function. */
	NAME_IS_MATLAB_FUNCTION_NAME
}
