package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.eclipse.util.handlers.AdaptingSelectionHandlerBase;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/** Flags the selected finding as false positive on its server. */
public class FlagFindingAsFalsePositiveHandler extends FlagFindingHandlerBase {

	/** Constructor. */
	public FlagFindingAsFalsePositiveHandler() {
		super(EFindingBlacklistType.FALSE_POSITIVE);
	}

	/** Adapter handler that runs when another selection adapts to a {@link Finding}. */
	public static class AdaptingHandler extends AdaptingSelectionHandlerBase<Finding> {

		/** Constructor. */
		public AdaptingHandler() {
			super(FlagFindingAsFalsePositiveHandler.class, Finding.class);
		}
	}
}
