package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the C preprocessor. */
public final class CPreprocessingUtils {

	/** The languages that the C preprocessor preprocesses. */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP));

	/** Hidden constructor. */
	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
