package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Factory for creating the local preprocessor needed for a check.
 */
public class PreprocessorFactory {

	/** The languages that the C preprocessors preprocess. */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES;

	/**
	 * Constructs the appropriate preprocessor to the given {@link ELanguage} for local use, i.e.,
	 * if the rule has to be run on preprocessed input.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {

		// Languages without a preprocessor return early, before the switch.
		if (!PreprocessorUtils.hasPreprocessor(language)) {
			return Optional.empty();
		}

		switch (language) {
		case ABAP:
			return Optional.of(new AbapPreprocessor());
		case C:
		case CPP:
		case CPP_MS_CLI:
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
			// The feature toggle picks the new C preprocessor. Both variants start from an empty
			// macro provider, so no externally defined macros are known.
			if (EFeatureToggle.USE_NEW_PREPROCESSOR.isEnabled()) {
				return Optional.of(new NewCPreprocessor(new EmptyMacroProvider(), true, true));
			}

			return Optional.of(new CPreprocessor(new EmptyMacroProvider()));
		case IEC61131:
			return Optional.of(new Iec61131Preprocessor());
		// Reached for languages that have a preprocessor but are not listed here. The check then
		// runs on input that has not been preprocessed.
		default:
			return Optional.empty();
		}
	}

}
