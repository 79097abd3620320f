package org.solmerio.engine.resource.text.filter.base;

/** A region of a text to delete before the text is analyzed, from a start offset (inclusive) to an end offset. */
public class Deletion {

	/** The start offset (inclusive). */
	private final int startOffset;

	/** The end offset (exclusive). */
	private final int endOffset;

	/** Constructor. */
	public Deletion(int startOffset, int endOffset) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + startOffset + "-" + endOffset + ")";
	}
}
