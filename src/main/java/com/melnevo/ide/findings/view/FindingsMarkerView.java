package com.melnevo.ide.findings.view;

import com.melnevo.ide.eclipse.util.swt.DisplayUtils;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * The view of the Melnevo findings markers of the workspace, with a message line above that tells why findings
 * could not be fetched. Its context menu holds the finding actions.
 */
public class FindingsMarkerView extends ViewPart {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The view's ID. */
	public static final String ID = "com.melnevo.ide.findings.view.FindingsMarkerView";

	/** The open view, or <code>null</code>. */
	private static volatile FindingsMarkerView instance;

	/** The message line. */
	private Label messageLabel;

	/** The table of markers. */
	private TableViewer viewer;

	/** Refreshes the table when markers change. */
	private final IResourceChangeListener markerListener = this::markersChanged;

	/** {@inheritDoc} */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		messageLabel = new Label(parent, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTable().setHeaderVisible(true);
		addColumn("Message", 400, IMarker.MESSAGE);
		addColumn("Resource", 200, null);
		addColumn("Location", 80, IMarker.LOCATION);
		addColumn("Category", 200, FindingsMarkerUtils.CATEGORY_KEY);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		MenuManager menuManager = new MenuManager();
		viewer.getTable().setMenu(menuManager.createContextMenu(viewer.getTable()));
		getSite().registerContextMenu(ID, menuManager, viewer);
		getSite().setSelectionProvider(viewer);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(markerListener, IResourceChangeEvent.POST_CHANGE);
		instance = this;
		refresh();
	}

	/** Adds a column showing the marker attribute, or the marker's resource if the attribute is <code>null</code>. */
	private void addColumn(String title, int width, String attribute) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(element -> {
			IMarker marker = (IMarker) element;
			if (attribute == null) {
				return marker.getResource().getFullPath().toString();
			}
			return String.valueOf(marker.getAttribute(attribute, ""));
		}));
	}

	/** Refreshes the table if the event changed findings markers. */
	private void markersChanged(IResourceChangeEvent event) {
		if (event.findMarkerDeltas(FindingsMarkerUtils.MARKER_ID, true).length > 0) {
			DisplayUtils.asyncExec(display -> refresh());
		}
	}

	/** Shows the current markers and message. */
	private void refresh() {
		if (viewer.getControl().isDisposed()) {
			return;
		}
		try {
			viewer.setInput(ResourcesPlugin.getWorkspace().getRoot().findMarkers(FindingsMarkerUtils.MARKER_ID, true,
					IResource.DEPTH_INFINITE));
		} catch (CoreException e) {
			LOGGER.catching(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(markerListener);
		instance = null;
		super.dispose();
	}

	/** Returns the markers selected in the view. */
	public List<IMarker> getSelectedMarkersFromView() {
		return viewer.getStructuredSelection().toList().stream().map(IMarker.class::cast).toList();
	}

	/** Shows the message in the open view's message line, and logs it. */
	public static void setErrorMessage(String message) {
		LOGGER.warn(message);
		FindingsMarkerView view = instance;
		if (view != null) {
			DisplayUtils.asyncExec(display -> {
				if (!view.messageLabel.isDisposed()) {
					view.messageLabel.setText(message);
					view.messageLabel.getParent().layout();
				}
			});
		}
	}

	/** Shows that the resource could not be mapped to a Melnevo resource. */
	public static void displayNoMatchingFound(String message, IResource resource) {
		setErrorMessage("No Melnevo resource found for " + resource.getFullPath() + ": " + message);
	}

	/** Shows that the server is not asked for a while after a failed call. */
	public static void displayTemporarilyDisabledMessage(String symbolicServerName) {
		setErrorMessage("Server '" + symbolicServerName + "' is temporarily disabled after a failed call.");
	}
}
