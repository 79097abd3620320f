package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/** {@link ILanguageUtils} for Java. */
public class JavaLanguageUtils extends CLikeLanguageUtils {

	/** Token types that may be the name of a variable or method. */
	public static final EnumSet<ETokenType> VALID_IDENTIFIERS = JavaLanguageFeatureParser.VALID_IDENTIFIERS;

	/** Constructor. */
	public JavaLanguageUtils() {
		super(new JavaLanguageFeatureParser());
	}
}
