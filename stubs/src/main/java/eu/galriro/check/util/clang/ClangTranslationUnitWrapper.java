package eu.galriro.check.util.clang;

import eu.galriro.check.framework.core.phase.ITokenElementContext;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * STAND-IN for the wrapper of a libclang translation unit (clang's native C/C++ parser, which no served Java
 * package provides). Nothing in the program reads a translation unit yet: this stand-in only records the file it
 * was created for and parses nothing.
 */
public class ClangTranslationUnitWrapper {

	/** The uniform path of the file the translation unit is for. */
	private final String uniformPath;

	/** Constructor. */
	private ClangTranslationUnitWrapper(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Creates the translation unit of the context's file. */
	public static ClangTranslationUnitWrapper createForContext(ITokenElementContext context) throws SolmeRioException {
		return new ClangTranslationUnitWrapper(context.getUniformPath());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Translation unit of " + uniformPath;
	}
}
