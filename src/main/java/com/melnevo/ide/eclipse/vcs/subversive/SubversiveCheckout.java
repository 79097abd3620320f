package com.melnevo.ide.eclipse.vcs.subversive;

import com.melnevo.ide.eclipse.vcs.SvnCheckoutBase;

import org.eclipse.core.resources.IProject;

/** A project shared with Subversion through Subversive. */
public class SubversiveCheckout extends SvnCheckoutBase {

	/** Constructor. */
	public SubversiveCheckout(IProject project) {
		super(project);
	}
}
