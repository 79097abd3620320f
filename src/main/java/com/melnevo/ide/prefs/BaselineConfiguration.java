package com.melnevo.ide.prefs;

import com.melnevo.ide.MelnevoIDEActivator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * The baseline that the findings of a Melnevo project are compared with, from the plug-in's preferences
 * <code>baseline.PROJECT</code> and <code>includeChangedCodeFindings.PROJECT</code>.
 */
public class BaselineConfiguration {

	/** The baseline's name, or <code>null</code> for none. */
	private final String baselineName;

	/** Whether findings in changed code count as new. */
	private final boolean includeChangedCodeFindings;

	/** Constructor. */
	private BaselineConfiguration(String baselineName, boolean includeChangedCodeFindings) {
		this.baselineName = baselineName;
		this.includeChangedCodeFindings = includeChangedCodeFindings;
	}

	/** Returns the configuration of the given Melnevo project. */
	public static BaselineConfiguration getForProject(String melnevoProject) {
		IPreferencesService preferences = Platform.getPreferencesService();
		return new BaselineConfiguration(
				preferences.getString(MelnevoIDEActivator.PLUGIN_ID, "baseline." + melnevoProject, null, null),
				preferences.getBoolean(MelnevoIDEActivator.PLUGIN_ID,
						"includeChangedCodeFindings." + melnevoProject, false, null));
	}

	/** Returns the baseline's name, or <code>null</code>. */
	public String getBaselineName() {
		return baselineName;
	}

	/** Returns whether findings in changed code count as new. */
	public boolean isIncludeChangedCodeFindings() {
		return includeChangedCodeFindings;
	}
}
