package com.melnevo.ide.commons.vcs;

import java.util.Optional;

/** A local checkout of a version-control repository. */
public interface ICheckout {

	/** Returns the branch that the checkout is on, if known. */
	Optional<String> getBranchName();
}
