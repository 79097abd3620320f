package com.melnevo.ide.eclipse.findings;

import com.melnevo.ide.commons.findings.Finding;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The icons of findings, by their assessment. */
public final class FindingIcons {

	/** Not instantiable. */
	private FindingIcons() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the icon of the finding: error for red, warning for yellow, info for green. */
	public static ImageDescriptor getImageDescriptor(Finding finding) {
		String image = switch (finding.getAssessment()) {
		case RED -> ISharedImages.IMG_OBJS_ERROR_TSK;
		case YELLOW -> ISharedImages.IMG_OBJS_WARN_TSK;
		case GREEN -> ISharedImages.IMG_OBJS_INFO_TSK;
		};
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(image);
	}
}
