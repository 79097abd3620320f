package org.solmerio.engine.commons.findings.location;

import java.io.Serial;
import java.util.Objects;

/**
 * A region of an element's text. Offsets (0-based, end inclusive) and lines (1-based, end inclusive) refer to the
 * raw, unfiltered text of the element.
 */
public class TextRegionLocation extends ElementLocation {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Offset of the region's first character. */
	private final int rawStartOffset;

	/** Offset of the region's last character. */
	private final int rawEndOffset;

	/** Line of the region's first character. */
	private final int rawStartLine;

	/** Line of the region's last character. */
	private final int rawEndLine;

	/** Constructor. */
	public TextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		super(uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the offset of the region's first character. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset of the region's last character. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the line of the region's first character. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the line of the region's last character. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Regions are equal if path, offsets and lines are. */
	@Override
	public boolean equals(Object other) {
		return super.equals(other) && other instanceof TextRegionLocation region
				&& rawStartOffset == region.rawStartOffset && rawEndOffset == region.rawEndOffset
				&& rawStartLine == region.rawStartLine && rawEndLine == region.rawEndLine;
	}

	/** Hashes path, offsets and lines. */
	@Override
	public int hashCode() {
		return Objects.hash(getUniformPath(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Returns e.g. <code>a/B.java:3-5</code> (the lines). */
	@Override
	public String toString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}
}
