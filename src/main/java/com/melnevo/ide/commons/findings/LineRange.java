package com.melnevo.ide.commons.findings;

/** The lines of a finding, 1-based and inclusive; unspecified if the finding has no line. */
public record LineRange(int getFirstLine, int getLastLine) {

	/** Returns whether the range names lines. */
	public boolean isSpecified() {
		return getFirstLine > 0;
	}
}
