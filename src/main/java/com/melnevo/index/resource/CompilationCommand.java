package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** How a C/C++ file is compiled: the compiler and its options (without the file itself). */
public class CompilationCommand implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The compiler. */
	private final String compilerCommand;

	/** The compiler's options. */
	private final ArrayList<String> otherOptions;

	/** Constructor. */
	public CompilationCommand(String compilerCommand, List<String> otherOptions) {
		this.compilerCommand = compilerCommand;
		this.otherOptions = new ArrayList<>(otherOptions);
	}

	/**
	 * Returns the command for a file that no compilation command is known for: clang (for C and Objective-C) or
	 * clang++, without options.
	 */
	public static CompilationCommand getDefaultCompilationCommand(BasicTokenElementInfo element) {
		ELanguage language = element.getLanguage();
		return new CompilationCommand(language == ELanguage.C || language == ELanguage.OBJECTIVE_C ? "clang"
				: "clang++", List.of());
	}

	/** Returns the compiler. */
	public String getCompilerCommand() {
		return compilerCommand;
	}

	/** Returns the compiler's options. */
	public List<String> getOtherOptions() {
		return otherOptions;
	}
}
