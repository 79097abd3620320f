package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

/** Opens the version-control checkout that holds a resource. */
public interface ICheckoutFactory {

	/** Returns the checkout that holds the resource, if it lies in one. */
	Optional<ICheckout> open(IPhysicalResource resource);
}
