package com.melnevo.ide.eclipse.vcs.subclipse;

import com.melnevo.ide.eclipse.vcs.SvnCheckoutBase;

import org.eclipse.core.resources.IProject;

/** A project shared with Subversion through Subclipse. */
public class SubclipseCheckout extends SvnCheckoutBase {

	/** Constructor. */
	public SubclipseCheckout(IProject project) {
		super(project);
	}
}
