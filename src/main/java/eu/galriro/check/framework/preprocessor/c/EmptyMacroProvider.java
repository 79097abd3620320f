package eu.galriro.check.framework.preprocessor.c;

/** A macro provider that starts without macros, so only the macros the preprocessed files define are known. */
public class EmptyMacroProvider extends ParsedMacroProvider {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;
}
