package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for {@link Finding}s. */
public final class FindingUtils {

	/** Not instantiable. */
	private FindingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the IDE's finding from the server's tracked finding, located at the given local and remote file. Empty
	 * if the tracked finding has no ID or location.
	 */
	public static Optional<Finding> extractFinding(TrackedFinding trackedFinding, String baseBranch,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		if (trackedFinding.getId() == null || trackedFinding.getLocation() == null) {
			return Optional.empty();
		}
		return Optional.of(new Finding(trackedFinding.getId(), trackedFinding.getMessage(),
				trackedFinding.getCheckName(), trackedFinding.getCheckName(), "", Finding.EAssessment.YELLOW, baseBranch,
				new LineRange(trackedFinding.getStartLine(), trackedFinding.getEndLine()), localResource,
				remoteResource));
	}
}
