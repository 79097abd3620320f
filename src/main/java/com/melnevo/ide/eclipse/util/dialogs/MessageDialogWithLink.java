package com.melnevo.ide.eclipse.util.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/** A message dialog with a line of text below the message whose &lt;a&gt; part is a link. */
public class MessageDialogWithLink extends MessageDialog {

	/** The text of the link line. */
	private final String linkText;

	/** Told when the link is selected. */
	private final SelectionListener linkListener;

	/** Constructor. */
	private MessageDialogWithLink(Shell shell, String title, String message, int kind, String linkText,
			SelectionListener linkListener) {
		super(shell, title, null, message, kind, 0, IDialogConstants.OK_LABEL);
		this.linkText = linkText;
		this.linkListener = linkListener;
	}

	/** {@inheritDoc} */
	@Override
	protected Control createCustomArea(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		link.setText(linkText);
		link.addSelectionListener(linkListener);
		link.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> close()));
		return link;
	}

	/** Opens an error dialog and waits until it is closed. */
	public static void openError(Shell shell, String title, String message, String linkText,
			SelectionListener linkListener) {
		new MessageDialogWithLink(shell, title, message, ERROR, linkText, linkListener).open();
	}

	/** Opens a warning dialog and waits until it is closed. */
	public static void openWarning(Shell shell, String title, String message, String linkText,
			SelectionListener linkListener) {
		new MessageDialogWithLink(shell, title, message, WARNING, linkText, linkListener).open();
	}
}
