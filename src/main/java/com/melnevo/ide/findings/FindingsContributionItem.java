/*
 * Builds a context menu of actions for the findings the user has selected. fill gets the selected
 * markers in one of two ways: from the selection in the findings marker view, or, in an editor,
 * from the markers whose line range covers the last clicked ruler line. It converts those markers
 * to Findings sorted by descending assessment and then by message. It then adds a disabled
 * placeholder, one flat set of action items, or one cascade submenu per finding. Each action item
 * runs a handler class through injection, with the finding passed as the selection.
 */
package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.eclipse.findings.FindingIcons;
import com.melnevo.ide.eclipse.findings.handlers.FlagFindingAsFalsePositiveHandler;
import com.melnevo.ide.eclipse.findings.handlers.FlagFindingAsToleratedHandler;
import com.melnevo.ide.eclipse.findings.handlers.OpenCheckDescriptionHandler;
import com.melnevo.ide.eclipse.findings.handlers.OpenFindingInBrowserHandler;
import com.melnevo.ide.eclipse.util.contexts.InjectionUtils;
import com.melnevo.ide.eclipse.util.ui.WorkbenchUtils;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/** Contribution to add melnevo findings menus. */
public class FindingsContributionItem extends ContributionItem {

	/**
	 * Owns every submenu image created from a descriptor, so all of them are released together in
	 * dispose rather than one by one.
	 */
	private final ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

	@Override
	public void dispose() {
		resourceManager.dispose();
	}

	@Override
	public void fill(Menu menu, int index) {
		// fill requires an active workbench part and throws IllegalStateException when there is
		// none.
		IWorkbenchPart activePart = WorkbenchUtils.getActiveWorkbenchPart().orElseThrow(IllegalStateException::new);

		boolean editorSidebarSelected = activePart instanceof IEditorPart;
		List<IMarker> findingMarkers;
		// The marker view is tested before the editor case, so only editors take the ruler-based
		// lookup below.
		if (activePart instanceof FindingsMarkerView) {
			FindingsMarkerView view = (FindingsMarkerView) activePart;
			findingMarkers = view.getSelectedMarkersFromView();
		} else if (editorSidebarSelected) {
			IEditorPart editor = (IEditorPart) activePart;
			findingMarkers = getSelectedFindingMarkers(editor);
		} else {
			findingMarkers = Collections.emptyList();
		}
		List<Finding> findings = FindingsMarkerUtils.convertMarkersToFindingListAndSort(findingMarkers);

		IEclipseContext context = activePart.getSite().getService(IEclipseContext.class);
		// Two findings give two submenus. One finding from the view gives its items directly in
		// this menu. One finding from the editor ruler still gets a submenu, so its message and
		// icon are visible. No findings give the placeholder item.
		if (findings.size() > 1) {
			addSubMenusForFindings(findings, menu, context);
		} else if (findings.size() == 1) {
			if (editorSidebarSelected) {
				addSubMenusForFindings(findings, menu, context);
			} else {
				addItemsForFinding(findings.get(0), menu, context);
			}
		} else {
			addItemForNoFindings(menu);
		}
	}

	private static List<IMarker> getSelectedFindingMarkers(IEditorPart editor) {
		// The ruler info tells which line was last clicked in the margin.
		IVerticalRulerInfo rulerInfo = editor.getAdapter(IVerticalRulerInfo.class);
		// A negative line means no ruler click is recorded, so nothing counts as selected and the
		// menu shows the placeholder.
		if (rulerInfo == null || rulerInfo.getLineOfLastMouseButtonActivity() < 0) {
			return Collections.emptyList();
		}
		// Find Findings that span the line range the user activated in the margin.
		List<IMarker> selectedMarkers = new ArrayList<>();
		for (IMarker marker : getAllFindingMarkers(editor)) {
			if (isMarkerSelected(marker, rulerInfo)) {
				selectedMarkers.add(marker);
			}
		}
		return selectedMarkers;
	}

	private static IMarker[] getAllFindingMarkers(IEditorPart editor) {
		try {
			IFile file = EditorUtils.getEditorFile(editor.getEditorInput());
			if (file != null) {
				return FindingsMarkerUtils.getFindingMarkers(file);
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		// Returned when the editor input has no workspace file or the marker lookup failed and was
		// logged, so the caller's loop runs zero times.
		return new IMarker[0];
	}

	private static boolean isMarkerSelected(IMarker marker, IVerticalRulerInfo info) {
		// A missing attribute reads as -1. Since clickedLine is at least 1, a missing end line
		// always makes the marker unselected.
		int startLine = marker.getAttribute(IMarker.LINE_NUMBER, -1);
		int endLine = marker.getAttribute(FindingsMarkerUtils.END_LINE_NUMBER_KEY, -1);
		// +1 because marker line numbers are 1-based and the ruler 0-based.
		int clickedLine = info.getLineOfLastMouseButtonActivity() + 1;
		if (clickedLine < startLine || clickedLine > endLine) {
			return false;
		}
		return true;
	}

	private void addSubMenusForFindings(List<Finding> findings, Menu parent, IEclipseContext context) {
		for (Finding finding : findings) {
			Menu child = createSubMenuForFinding(finding, parent);
			addItemsForFinding(finding, child, context);
		}
	}

	private Menu createSubMenuForFinding(Finding finding, Menu parent) {
		// The child menu must be attached to the cascade item before actions are added to it.
		Menu child = new Menu(parent);
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(finding.getMessage());
		item.setMenu(child);
		// The image comes from resourceManager so it lives as long as this contribution rather
		// than the menu.
		item.setImage(resourceManager.createImage(FindingIcons.getImageDescriptor(finding)));
		return child;
	}

	private static void addItemsForFinding(Finding finding, Menu parent, IEclipseContext context) {
		createMenuItemWithHandler(parent, "Open in Web Browser", OpenFindingInBrowserHandler.AdaptingHandler.class, finding, context);
		createMenuItemWithHandler(parent, "Open Check Description", OpenCheckDescriptionHandler.AdaptingHandler.class, finding, context);

		// Separates the two viewing actions from the two flagging actions.
		new MenuItem(parent, SWT.SEPARATOR);

		createMenuItemWithHandler(parent, "Flag as Tolerated...", FlagFindingAsToleratedHandler.AdaptingHandler.class, finding, context);
		createMenuItemWithHandler(parent, "Flag as False Positive...", FlagFindingAsFalsePositiveHandler.AdaptingHandler.class, finding, context);
	}

	private static void addItemForNoFindings(Menu parent) {
		MenuItem item = new MenuItem(parent, SWT.NONE);
		item.setText("No Findings in This Line");
		item.setEnabled(false);
	}

	/**
	 * Creates a menu item that executes the given handler class when clicked.
	 * It also registers a click listener which injects a {@link Finding} object
	 * into the handler while it runs.
	 *
	 * @param parent Parent menu.
	 * @param label Label of the new menu item.
	 * @param handlerClass Handler to execute when the menu item is clicked.
	 * @param selection The {@link Finding} that the menu item references.
	 * @param context The context used during injection. This context must be
	 *            able to handle the finding object provided.
	 */
	private static void createMenuItemWithHandler(Menu parent, String label, Class<?> handlerClass,
			Object selection, IEclipseContext context) {
		MenuItem menuItem = new MenuItem(parent, SWT.NONE);
		menuItem.setText(label);

		// CanExecute is evaluated once while the menu is built, so the enabled state reflects the
		// finding at fill time, not at click time.
		Boolean canExecute = (Boolean) InjectionUtils.makeAndInvokeWithSelection(handlerClass, CanExecute.class, context, selection, true);
		menuItem.setEnabled(canExecute);

		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Execute runs only on click, with the same handler class, context and finding
				// captured when the item was created.
				InjectionUtils.makeAndInvokeWithSelection(handlerClass, Execute.class, context, selection, null);
			}
		});
	}

}
