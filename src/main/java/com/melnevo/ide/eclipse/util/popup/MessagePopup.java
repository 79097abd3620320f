package com.melnevo.ide.eclipse.util.popup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/** A small popup at the bottom right of the screen that closes by itself after a while. */
public final class MessagePopup {

	/** How long the popup stays open. */
	private static final int CLOSE_DELAY_MILLIS = 8000;

	/** Not instantiable. */
	private MessagePopup() {
	}

	/** Shows a popup with the title and message; must be called on the UI thread. */
	public static void show(Display display, String title, String message) {
		open(display, title, message, null, null);
	}

	/** Shows a popup, with a link line if the link text is not <code>null</code>. */
	static Shell open(Display display, String title, String message, String linkText, SelectionListener listener) {
		Shell shell = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.TITLE | SWT.CLOSE);
		shell.setText(title);
		shell.setLayout(new GridLayout());
		new Label(shell, SWT.WRAP).setText(message);
		if (linkText != null) {
			Link link = new Link(shell, SWT.NONE);
			link.setText(linkText);
			link.addSelectionListener(listener);
		}
		shell.pack();
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		shell.setLocation(area.x + area.width - shell.getSize().x, area.y + area.height - shell.getSize().y);
		shell.open();
		display.timerExec(CLOSE_DELAY_MILLIS, () -> {
			if (!shell.isDisposed()) {
				shell.close();
			}
		});
		return shell;
	}
}
