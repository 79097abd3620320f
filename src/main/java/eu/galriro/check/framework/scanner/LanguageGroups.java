package eu.galriro.check.framework.scanner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Named groups of languages that checks treat alike. */
public final class LanguageGroups {

	/** Objective-C and Objective-C++. */
	public static final Set<ELanguage> OBJECTIVE_C_AND_OBJECTIVE_CPP = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP));

	/** Hidden constructor. */
	private LanguageGroups() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
