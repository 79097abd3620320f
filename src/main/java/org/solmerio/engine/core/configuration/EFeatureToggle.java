package org.solmerio.engine.core.configuration;

import java.util.Arrays;
import java.util.Locale;

/**
 * Switches for features that are off unless enabled. A toggle is enabled by setting the Java system property named
 * by its id to <code>true</code> (e.g. <code>-Denable-test-mode=true</code>).
 */
public enum EFeatureToggle {

	/** Test mode of the server. */
	ENABLE_TEST_MODE,

	/** The experimental binary size checks. */
	ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS,

	/** The new C preprocessor. */
	USE_NEW_PREPROCESSOR,

	/** The Model Advisor report item for Nordex. */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM;

	/** Returns the id: the constant's name in lower case with dashes, e.g. <code>enable-test-mode</code>. */
	public String getId() {
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/** Returns whether the toggle is enabled. */
	public boolean isEnabled() {
		return Boolean.getBoolean(getId());
	}

	/** Returns whether the toggle with the given id exists and is enabled. */
	public static boolean isEnabled(String id) {
		return Arrays.stream(values()).anyMatch(toggle -> toggle.getId().equals(id) && toggle.isEnabled());
	}
}
