package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.eclipse.util.handlers.AdaptingSelectionHandlerBase;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/** Flags the selected finding as tolerated on its server. */
public class FlagFindingAsToleratedHandler extends FlagFindingHandlerBase {

	/** Constructor. */
	public FlagFindingAsToleratedHandler() {
		super(EFindingBlacklistType.TOLERATED);
	}

	/** Adapter handler that runs when another selection adapts to a {@link Finding}. */
	public static class AdaptingHandler extends AdaptingSelectionHandlerBase<Finding> {

		/** Constructor. */
		public AdaptingHandler() {
			super(FlagFindingAsToleratedHandler.class, Finding.class);
		}
	}
}
