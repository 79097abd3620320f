package org.solmerio.engine.service.shared.data;

/** Why a finding is left out of the findings lists. */
public enum EFindingBlacklistType {

	/** The finding is wrong. */
	FALSE_POSITIVE,

	/** The finding is right, but accepted. */
	TOLERATED
}
