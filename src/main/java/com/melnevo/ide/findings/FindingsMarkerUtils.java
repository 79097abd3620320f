package com.melnevo.ide.findings;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Range;
import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.eclipse.model.ResourceReferences;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/** Utilities for handling markers in {@link IResource}s. */
public class FindingsMarkerUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** ID of the findings marker type. */
	public static final String MARKER_ID = "com.melnevo.ide.findingsMarker";

	/** Attribute storing the end line number for a marker. */
	public static final String END_LINE_NUMBER_KEY = "endLineNumber";

	/** Attribute storing the JSON-serialization of a Commons {@link Finding}. */
	private static final String COMMONS_FINDING_KEY = "commonsFinding";

	/** Attribute storing the {@link Finding#getGroup()} of a marker. */
	public static final String GROUP_KEY = "group";

	/** Attribute storing the {@link Finding#getCategory()} of a marker. */
	public static final String CATEGORY_KEY = "category";

	/** Attribute storing the string representation of a {@link Finding#getAssessment()}. */
	public static final String ASSESSMENT_KEY = "assessment";

	/** Attribute storing the {@link Finding#getBaseBranch()}. */
	public static final String ORIGIN_KEY = "origin";

	/** Returns all finding {@link IMarker}s for the given file. */
	public static IMarker[] getFindingMarkers(IFile file) throws CoreException {
		// Only markers of exactly this type on the file itself are returned; subtypes and child
		// resources are excluded.
		return file.findMarkers(MARKER_ID, false, IResource.DEPTH_ZERO);
	}

	/** Removes all markers for a specified resource. */
	public static void removeAllMarkers(IResource resource) {
		LOGGER.traceEntry(null, resource);
		try {
			if (resource != null && resource.isAccessible()) {
				// Unlike getFindingMarkers, this also removes subtype markers and markers on all
				// descendants.
				resource.deleteMarkers(MARKER_ID, true, IResource.DEPTH_INFINITE);
			}
		} catch (CoreException e) {
			LOGGER.catching(e);
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), "Markers could not be deleted!", e);
		}
		LOGGER.traceExit();
	}

	/**
	 * Creates markers and displays them. They are created for the given file, 
	 * or for all files individually if the given resource is a folder.
	 */
	public static void createMarkers(Collection<Finding> findings, IResource resource) {
		LOGGER.traceEntry(null, findings, resource);

		try {
			// Running inside a workspace operation batches all marker changes, and AVOID_UPDATE
			// defers change notifications while it runs.
			ResourcesPlugin.getWorkspace().run(new ICoreRunnable() {

				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					createMarkersBatched(findings, resource);
				}
			}, null, IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			LOGGER.catching(e);
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), "Markers could not be created", e);
		}
		LOGGER.traceExit();
	}

	private static void createMarkersBatched(Collection<Finding> findings, IResource resource) {
		// A non-container resource receives a marker for every finding, whatever resource the
		// finding itself names.
		if (!(resource instanceof IContainer)) {
			for (Finding finding : findings) {
				createMarkerForFile(finding, resource);
			}
		} else {
			createMarkersForFolder(findings, (IContainer) resource);
		}
	}

	private static void createMarkersForFolder(Collection<Finding> findings, IContainer folder) {
		ResourceReference localReference = ResourceReferences.fromIResource(folder).orElse(null);
		// A folder that cannot be mapped to a resource reference receives no markers.
		if (localReference == null) {
			return;
		}

		for (Finding finding : findings) {
			// Paths are resolved against the folder's project, not the folder. Findings that do
			// not resolve to a file there are skipped.
			IFile file = toFile(folder.getProject(), finding.getLocalResource()).orElse(null);
			if (file == null) {
				continue;
			}
			createMarkerForFile(finding, file);
		}
	}

	/** Creates a new marker for the finding in the specified file. */
	private static void createMarkerForFile(Finding finding, IResource file) {
		// Missing or closed resources are skipped without logging.
		if (!file.isAccessible()) {
			return;
		}

		try {
			Map<String, Object> markerAttributes = new HashMap<>();
			// The full finding is stored as JSON so getCommonsFindingFromMarker can rebuild it.
			// Markers without it are dropped from the menus.
			markerAttributes.put(COMMONS_FINDING_KEY, Finding.toJson(finding));
			markerAttributes.put(IMarker.MESSAGE, finding.getMessage());
			markerAttributes.putAll(generateIMarkerAttributesForLineRange(finding.getPrimaryLineRange()));
			markerAttributes.put(CATEGORY_KEY, finding.getCategory());
			markerAttributes.put(GROUP_KEY, finding.getGroup());
			// Requires a non-null assessment.
			markerAttributes.put(ASSESSMENT_KEY, finding.getAssessment().toString());
			markerAttributes.put(ORIGIN_KEY, finding.getBaseBranch());

			// Transient markers are not persisted across workspace sessions.
			markerAttributes.put("transient", true);

			IMarker marker = file.createMarker(MARKER_ID);
			marker.setAttributes(markerAttributes);
		} catch (CoreException e) {
			LOGGER.catching(e);
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), "Marker could not be created", e);
		}
	}

	/** Tries to convert the given {@link ResourceReference} to an {@link IFile}. */
	private static Optional<IFile> toFile(IProject project, ResourceReference localResource) {
		// Example: with the project at /ws/proj and a finding at /ws/proj/src/A.java, the member
		// looked up is src/A.java.
		IPath absolutePath = Path.fromOSString(localResource.toPath().toAbsolutePath().toString());
		IPath relativePath = absolutePath.makeRelativeTo(project.getLocation());

		IResource resource = project.findMember(relativePath);
		if (resource instanceof IFile) {
			return Optional.ofNullable((IFile) resource);
		}
		return Optional.empty();
	}

	/**
	 * Converts a location string (as generated by
	 * {@link FindingsMarkerUtils#getLocationString(int, int)}) to a range of
	 * line numbers.
	 * 
	 * @param locationString The location string - either a single number or two
	 *            numbers separated by a dash. Must not be <code>null</code> or
	 *            empty.
	 */
	public static Range<Integer> splitLocationString(String locationString) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(locationString));
		// "12-15" gives [12, 15] and "7" gives [7, 7]. Text after a second dash is ignored.
		// Non-numeric parts or a leading minus sign throw NumberFormatException, and Range.closed
		// throws if start exceeds end.
		String[] parts = locationString.split("-");
		if (parts.length == 1) {
			return Range.closed(Integer.valueOf(parts[0]), Integer.valueOf(parts[0]));
		}
		return Range.closed(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
	}

	/**
	 * Converts the given start and end line to a location string, usable by
	 * {@link #splitLocationString(String)}.
	 */
	public static String getLocationString(int startLine, int endLine) {
		// Example: (5, 5) gives "5" and (3, 8) gives "3-8".
		if (startLine == endLine) {
			return String.valueOf(startLine);
		}
		return startLine + "-" + endLine;
	}

	/** Generates the marker attributes for the given {@link LineRange} */
	private static Map<String, Object> generateIMarkerAttributesForLineRange(LineRange lineRange) {
		Map<String, Object> locationAttributes = new HashMap<>();
		// A finding without a specified line range is placed on line 1 only.
		int startLine = 1;
		int endLine = 1;
		if (lineRange.isSpecified()) {
			startLine = lineRange.getFirstLine();
			endLine = lineRange.getLastLine();
		}
		locationAttributes.put(IMarker.LOCATION, FindingsMarkerUtils.getLocationString(startLine, endLine));
		locationAttributes.put(IMarker.LINE_NUMBER, startLine);
		locationAttributes.put(END_LINE_NUMBER_KEY, endLine);
		return locationAttributes;
	}

	/**
	 * Converts a list of {@link IMarker}s to a list of {@link Finding}s, sorted
	 * by descending assessment and then by message.
	 */
	public static List<Finding> convertMarkersToFindingListAndSort(List<IMarker> markers) {
		// Markers whose finding cannot be read are dropped, and an empty input yields an empty
		// list.
		return markers.stream().map(FindingsMarkerUtils::getCommonsFindingFromMarker).filter(Optional::isPresent)
				.map(Optional::get).sorted(
						Comparator.comparing(Finding::getAssessment, Comparator.reverseOrder()).thenComparing(Finding::getMessage))
                .collect(Collectors.toList());
    }

    /**
     * Returns the {@link Finding} for the marker. It only works if the marker was
     * created by this package.
     */
    private static Optional<Finding> getCommonsFindingFromMarker(IMarker marker) {
        try {
            String value = marker.getAttribute(COMMONS_FINDING_KEY, null);
            if (value == null) {
                // A missing finding attribute is logged as an error, and the marker is then
                // skipped.
                LoggingUtils.error(MelnevoIDEActivator.getDefault(), "No persisted finding found" + " in marker with message '" + marker.getAttribute(IMarker.MESSAGE) + "'" + " in resource '" + marker.getResource() + "'", null);
                return Optional.empty();
            }
            return Optional.of(Finding.fromJson(value));
        } catch (CoreException | IOException e) {
            LOGGER.catching(e);
            LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
        }
        return Optional.empty();
    }

}
