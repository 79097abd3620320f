package eu.galriro.check.simulink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Checks names in Simulink models against the naming rules of the MAAB guidelines. */
public final class SimulinkNameChecker {

	/** The reserved MATLAB keywords. */
	private static final Set<String> MATLAB_KEYWORDS = Set.of("break", "case", "catch", "classdef", "continue",
			"else", "elseif", "end", "for", "function", "global", "if", "otherwise", "parfor", "persistent", "return",
			"spmd", "switch", "try", "while");

	/** Names of MATLAB functions and constants that names are commonly mistaken with. */
	private static final Set<String> MATLAB_FUNCTION_NAMES = Set.of("abs", "all", "any", "ans", "cos", "disp", "double",
			"eps", "error", "exp", "false", "floor", "ceil", "i", "inf", "Inf", "int8", "int16", "int32", "int64", "j",
			"length", "log", "max", "min", "mod", "NaN", "nan", "numel", "ones", "pi", "rem", "round", "sign", "sin",
			"single", "size", "sqrt", "sum", "tan", "true", "uint8", "uint16", "uint32", "uint64", "zeros");

	/** Returns the rules to check, one per flag that is set (flags in the order of the parameters' names). */
	public static Set<ESimulinkNameCheckType> createTypesToCheckSetFromConfigurations(
			boolean disallowNonAlphanumericCharacters, boolean disallowStartWithNumbers,
			boolean disallowConsecutiveUnderscores, boolean disallowStartWithUnderscore,
			boolean disallowEndWithUnderscore, boolean disallowReservedMatlabKeyword,
			boolean disallowMatlabFunctionName) {
		boolean[] flags = { disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
				disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName };
		ESimulinkNameCheckType[] types = { ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
				ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE,
				ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE,
				ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD,
				ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME };
		Set<ESimulinkNameCheckType> typesToCheck = EnumSet.noneOf(ESimulinkNameCheckType.class);
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				typesToCheck.add(types[i]);
			}
		}
		return typesToCheck;
	}

	/**
	 * Returns the given rules that the name breaks, in the order of {@link ESimulinkNameCheckType}; none if the name
	 * is one of the comma-separated whitelisted names.
	 */
	public static List<ESimulinkNameCheckType> checkName(String name, Set<ESimulinkNameCheckType> typesToCheck,
			String whitelistedNames) {
		List<ESimulinkNameCheckType> failedChecks = new ArrayList<>();
		if (Arrays.stream(whitelistedNames.split(",")).map(String::trim).anyMatch(name::equals)) {
			return failedChecks;
		}
		for (ESimulinkNameCheckType type : typesToCheck) {
			if (breaks(name, type)) {
				failedChecks.add(type);
			}
		}
		return failedChecks;
	}

	/** Returns whether the name breaks the rule. */
	private static boolean breaks(String name, ESimulinkNameCheckType type) {
		return switch (type) {
		case ALPHANUMERIC_CHARACTER_USAGE -> !name.matches("[a-zA-Z0-9_]*");
		case NAME_STARTS_WITH_NUMBER -> name.matches("[0-9].*");
		case CONSECUTIVE_UNDERSCORES_USAGE -> name.contains("__");
		case NAME_STARTS_WITH_UNDERSCORE -> name.startsWith("_");
		case NAME_ENDS_WITH_UNDERSCORE -> name.endsWith("_");
		case NAME_IS_RESERVED_MATLAB_KEYWORD -> getNameType(name) == ESimulinkReservedNameType.RESERVED_MATLAB_KEYWORD;
		case NAME_IS_MATLAB_FUNCTION_NAME -> getNameType(name) == ESimulinkReservedNameType.MATLAB_FUNCTION_NAME;
		};
	}

	/** Returns whether the name is a MATLAB keyword, a MATLAB function name or neither. */
	public static ESimulinkReservedNameType getNameType(String name) {
		if (MATLAB_KEYWORDS.contains(name)) {
			return ESimulinkReservedNameType.RESERVED_MATLAB_KEYWORD;
		}
		if (MATLAB_FUNCTION_NAMES.contains(name)) {
			return ESimulinkReservedNameType.MATLAB_FUNCTION_NAME;
		}
		return ESimulinkReservedNameType.NON_RESERVED_NAME;
	}

	/** Prevents instantiation. */
	private SimulinkNameChecker() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
