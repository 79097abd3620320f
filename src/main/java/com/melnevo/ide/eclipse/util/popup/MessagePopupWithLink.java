package com.melnevo.ide.eclipse.util.popup;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;

/** A {@link MessagePopup} with a line whose &lt;a&gt; part is a link. */
public final class MessagePopupWithLink {

	/** Not instantiable. */
	private MessagePopupWithLink() {
	}

	/** Shows the popup; must be called on the UI thread. */
	public static void show(Display display, String title, String message, String linkText,
			SelectionListener linkListener) {
		MessagePopup.open(display, title, message, linkText, linkListener);
	}
}
