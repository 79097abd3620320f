package com.melnevo.core.log.parse;

/** The analysis that wrote a parse log message. */
public enum EParseLogOrigin {

	/** The analysis with clang-tidy (and the compilation database written for it). */
	CLANG_TIDY
}
