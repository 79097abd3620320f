/*
 * Edits one project's Melnevo mapping. createContents loads the PrefixMappingRegistry of the
 * adapted project and fills a check box plus one text field per LABELS entry. performOk writes
 * every value back and persists the registry. When the named server is known and a Melnevo project
 * is set, it also schedules a job that loads the default branch.
 */
package com.melnevo.ide.properties;

import com.melnevo.ide.client.LoadDefaultBranchIfMissingJob;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The project property page that edits the project's Melnevo mapping ({@link PrefixMappingRegistry}); without a
 * branch, the project's default branch is loaded from the server in the background.
 */
public class MelnevoResourceMappingPropertyPage extends PropertyPage {

	/** The settings edited in text fields, by key, with their labels. */
	private static final Map<String, String> LABELS = new LinkedHashMap<>();

	static {
		// LinkedHashMap keeps insertion order, which becomes the order of the rows on the page.
		LABELS.put("melnevoServer", "Server URL:");
		LABELS.put("melnevoProject", "Melnevo project:");
		LABELS.put("branch", "Branch (empty for the default branch):");
		LABELS.put("localPrefix", "Mapped project folder (empty for the whole project):");
		LABELS.put("uniformPathPrefix", "Uniform path of the mapped folder:");
	}

	/** The project's mapping. */
	private PrefixMappingRegistry registry;

	/** The "enabled" check box. */
	private Button enabled;

	/** The text fields, by setting. */
	private final Map<String, Text> fields = new LinkedHashMap<>();

	/** {@inheritDoc} */
	@Override
	protected Control createContents(Composite parent) {
		// Adapters.adapt turns the page's element into the IProject whose mapping is edited.
		registry = PrefixMappingRegistry.getOrCreate(Adapters.adapt(getElement(), IProject.class));
		Composite composite = new Composite(parent, SWT.NONE);
		// Each row holds a label and a field, and the check box spans both columns.
		composite.setLayout(new GridLayout(2, false));
		enabled = new Button(composite, SWT.CHECK);
		enabled.setText("Melnevo enabled for this project");
		enabled.setSelection(registry.isMelnevoEnabled());
		enabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		LABELS.forEach((key, label) -> {
			new Label(composite, SWT.NONE).setText(label);
			Text text = new Text(composite, SWT.BORDER);
			text.setText(registry.get(key));
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			fields.put(key, text);
		});
		return composite;
	}

	/** {@inheritDoc} */
	@Override
	public boolean performOk() {
		// The check box is stored as the string "true" or "false" under the melnevoEnabled key.
		registry.set("melnevoEnabled", String.valueOf(enabled.getSelection()));
		// Values are trimmed, so a field holding only spaces is stored as empty. Per the labels,
		// an empty branch means the default branch and an empty folder means the whole project.
		fields.forEach((key, text) -> registry.set(key, text.getText().trim()));
		registry.persist();
		NamedServerDetails server = EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class)
				.getServer(registry.getMelnevoServer());
		// An unknown server URL leaves server null, and then no branch is loaded.
		if (server != null && registry.getMelnevoProject() != null) {
			new LoadDefaultBranchIfMissingJob(server, registry).schedule();
		}
		// OK always succeeds, since no field is validated.
		return true;
	}
}
