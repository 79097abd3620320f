package com.melnevo.ide.eclipse.descriptors;

import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Text;

/** The part that shows the description of a finding's check. */
public class CheckDescriptionPart {

	/** The text last shown, kept for a part opened later. */
	private static volatile String shownText = "";

	/** The open part, or <code>null</code>. */
	private static volatile CheckDescriptionPart instance;

	/** The text field. */
	private Text text;

	/** Creates the part's controls. */
	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new FillLayout());
		text = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		text.setText(shownText);
		instance = this;
	}

	/** Forgets the part when it closes. */
	@PreDestroy
	public void dispose() {
		instance = null;
	}

	/** Shows the description of the check in the part; from any thread. */
	public static void show(String checkName, String description) {
		shownText = checkName + "\n\n" + description;
		CheckDescriptionPart part = instance;
		if (part != null) {
			DisplayUtils.asyncExec(display -> {
				if (!part.text.isDisposed()) {
					part.text.setText(shownText);
				}
			});
		}
	}

	/** Returns the text last shown. */
	public static String getShownText() {
		return shownText;
	}
}
