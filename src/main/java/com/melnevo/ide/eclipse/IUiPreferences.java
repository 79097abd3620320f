package com.melnevo.ide.eclipse;

import com.melnevo.ide.MelnevoIDEActivator;

import org.eclipse.core.runtime.Platform;

/** The plug-in's preferences that change what the UI shows. */
public interface IUiPreferences {

	/** The preference: show the findings of the user's pre-commit branch instead of the branch's own. */
	String SHOW_PRE_COMMIT_FINDINGS = "showPreCommitFindings";

	/** Returns whether the findings of the user's pre-commit branch are shown. */
	boolean isShowPreCommitFindings();

	/** Returns the preferences as stored in the plug-in's instance scope. */
	static IUiPreferences getInstance() {
		return () -> Platform.getPreferencesService().getBoolean(MelnevoIDEActivator.PLUGIN_ID,
				SHOW_PRE_COMMIT_FINDINGS, false, null);
	}
}
