/*
 * Edits the stored Melnevo servers as plain text. createContents deserializes the preference into
 * one comma-joined line per server, and performOk parses the lines back, serializes them and
 * flushes the preference node. If the stored value cannot be read, the page starts empty and
 * records this in readFailed. Leaving the text blank on OK then keeps the unreadable value instead
 * of overwriting it.
 */
package com.melnevo.ide.prefs;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.servers.EclipseServerManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The preference page of the Melnevo servers: one server a line, as "name, URL, user, access key", stored in the
 * preference that the {@link EclipseServerManager} reads.
 */
public class IndexServerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** The servers, one a line. */
	private Text serversText;

	/** Whether the stored servers could not be read. */
	private boolean readFailed;

	/** {@inheritDoc} */
	@Override
	public void init(IWorkbench workbench) {
		setDescription("Melnevo servers, one a line: name, URL, user, access key");
	}

	/** {@inheritDoc} */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		new Label(composite, SWT.NONE).setText("Servers:");
		serversText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		serversText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// An unreadable stored value gives an empty list and an error message instead of failing
		// the page.
		List<NamedServerDetails> servers;
		try {
			servers = readServers();
		} catch (UncheckedIOException e) {
			readFailed = true;
			setErrorMessage("Stored servers cannot be read: " + e.getCause().getMessage());
			servers = List.of();
		}
		// Fields are joined by ", " so that performOk's split on commas with surrounding spaces
		// reads them back as four parts.
		serversText.setText(servers.stream().map(server -> String.join(", ", server.getSymbolicName(),
				server.getUrl(), server.getUsername(), server.getPassword())).collect(Collectors.joining("\n")));
		return composite;
	}

	/** Returns the stored servers. */
	private static List<NamedServerDetails> readServers() {
		String xml = preferences().get(EclipseServerManager.SERVERS_PREFERENCE, "");
		try {
			// A missing preference reads as the empty string, which means no servers and skips
			// deserialization.
			return xml.isEmpty() ? List.of() : NamedServerDetails.deserialize(xml);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Returns the plug-in's instance preferences. */
	private static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode(MelnevoIDEActivator.PLUGIN_ID);
	}

	/** {@inheritDoc} */
	@Override
	public boolean performOk() {
		// Blank text after a failed read makes OK leave the unreadable stored value untouched
		// rather than replace it with an empty list.
		if (readFailed && serversText.getText().isBlank()) {
			return true;
		}
		List<NamedServerDetails> servers = new ArrayList<>();
		// \R matches any line break, so both Windows and Unix line ends split correctly.
		for (String line : serversText.getText().split("\\R")) {
			String[] parts = line.split("\\s*,\\s*");
			if (line.isBlank()) {
				continue;
			}
			if (parts.length != 4) {
				setErrorMessage("Each line needs name, URL, user and access key: " + line);
				return false;
			}
			// The split already removes spaces around commas, so only the name's leading and the
			// key's trailing spaces remain to trim.
			servers.add(new NamedServerDetails(parts[0].trim(), parts[1], parts[2], parts[3].trim()));
		}
		preferences().put(EclipseServerManager.SERVERS_PREFERENCE, NamedServerDetails.serialize(servers));
		try {
			// A failed flush keeps the page open with the store's message.
			preferences().flush();
		} catch (BackingStoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		// Once saved, the stored value is readable again, so the blank-text shortcut no longer
		// applies.
		readFailed = false;
		return true;
	}
}
