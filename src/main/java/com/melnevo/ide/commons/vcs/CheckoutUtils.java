package com.melnevo.ide.commons.vcs;

import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for checkouts. */
public final class CheckoutUtils {

	/** Not instantiable. */
	private CheckoutUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the branch of the checkout that holds the resource, if known. */
	public static Optional<String> getPrimaryBranch(ICheckoutFactory checkoutFactory, IPhysicalResource resource) {
		return checkoutFactory.open(resource).flatMap(ICheckout::getBranchName);
	}
}
