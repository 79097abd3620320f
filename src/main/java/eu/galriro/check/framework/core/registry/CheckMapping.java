package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * A row of a check-mappings TSV file: how a check is named, classified and enabled.
 */
public class CheckMapping {

	/** The id of the check. */
	public final String checkId;

	/** The readable name. */
	public final String readableCheckName;

	/** The quality-model category. */
	public final String category;

	/** The quality-model group. */
	public final String group;

	/** The default enablement; <code>null</code> if the check is ignored. */
	public final @Nullable EFindingEnablement defaultEnablement;

	/** Free comments. */
	public final String comments;

	/** Link to the check's upstream documentation. */
	public final String upstreamURL;

	/** Whether the enablement may be chosen automatically. */
	public final boolean autoAllowed;

	/** The kinds of code the check applies to. */
	public final Set<ECheckTarget> checkTargets;

	/** Id of the feature toggle that must be enabled for the mapping to apply; <code>null</code> for none. */
	public final @Nullable String toggleId;

	/** Constructor. */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
			@Nullable EFindingEnablement defaultEnablement, String comments, String upstreamURL, boolean autoAllowed,
			Set<ECheckTarget> checkTargets, @Nullable String toggleId) {
		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = defaultEnablement;
		this.comments = comments;
		this.upstreamURL = upstreamURL;
		this.autoAllowed = autoAllowed;
		this.checkTargets = checkTargets;
		this.toggleId = toggleId;
	}

	/** Returns the readable name. */
	public String getReadableCheckName() {
		return readableCheckName;
	}

	/**
	 * Returns the default enablement, or <code>null</code> (ignored) if the mapping's feature toggle is not
	 * enabled.
	 */
	public @Nullable EFindingEnablement getEffectiveDefaultEnablement() {
		if (toggleId != null && !EFeatureToggle.isEnabled(toggleId)) {
			return null;
		}
		return defaultEnablement;
	}

	/** Returns whether the check is ignored, i.e. has no effective enablement. */
	public boolean isIgnored() {
		return getEffectiveDefaultEnablement() == null;
	}
}
