/*
 * Holds a fixed text region of one file, given by its path plus raw start and end offsets and
 * lines, and compares, hashes and prints instances by all five values.
 */
package eu.galriro.check;

import java.io.Serializable;
import java.util.Objects;

@Deprecated
public class CheckTextRegionLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String uniformPath;

	public final int rawStartOffset;

	public final int rawEndOffset;

	public final int rawStartLine;

	public final int rawEndLine;

	public CheckTextRegionLocation(String uniformPath, int rawStartOffset,
			int rawEndOffset, int rawStartLine, int rawEndLine) {
		super();
		this.uniformPath = uniformPath;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	@Override
	public String toString() {
		return uniformPath + " tokens " + rawStartOffset + "--" + rawEndOffset
				+ " lines " + rawStartLine + "--" + rawEndLine;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal regions hash alike.
		return Objects.hash(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match means a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;
		CheckTextRegionLocation other = (CheckTextRegionLocation) obj;
		// Objects.equals accepts a null path, and two null paths count as equal.
		return Objects.equals(uniformPath, other.uniformPath) && rawStartOffset == other.rawStartOffset
				&& rawEndOffset == other.rawEndOffset && rawStartLine == other.rawStartLine
				&& rawEndLine == other.rawEndLine;
	}

}
