package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A decoded mapping entry from a source map. Can be used to map from a position
 * in a generated JavaScript file to a position in an original (e.g., tsc
 * generated) JavaScript file.
 */
public class Base64DecodedSegment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each name is used both on the field and on the creator parameter, so the written and the
	 * read JSON keys always match.
	 */
	private static final String GENERATED_COLUMN_OFFSET_PROPERTY = "generatedColumnOffset";
	private static final String ORIGINAL_FILE_INDEX_PROPERTY = "originalFileIndex";
	private static final String ORIGINAL_LINE_NUMBER_PROPERTY = "originalLineNumber";
	private static final String ORIGINAL_COLUMN_OFFSET_PROPERTY = "originalColumnOffset";

	/**
	 * The column of the generated JavaScript file that this map segment applies
	 * to. The line number is implicit based on the position inside the list of
	 * {@link Base64DecodedSegment}s that this map segment is contained in.
	 */
	@JsonProperty(GENERATED_COLUMN_OFFSET_PROPERTY)
	private int generatedColumnOffset;

	/**
	 * The zero-based index in the list of original files this map segment maps
	 * to
	 */
	@JsonProperty(ORIGINAL_FILE_INDEX_PROPERTY)
	private int originalFileIndex;

	/**
	 * The line in the original file this map segment maps to. Line number is
	 * zero-based.
	 */
	@JsonProperty(ORIGINAL_LINE_NUMBER_PROPERTY)
	private int originalLineNumber;

	/**
	 * The column inside the original file this map segment maps to
	 */
	@JsonProperty(ORIGINAL_COLUMN_OFFSET_PROPERTY)
	private int originalColumnOffset;

	@JsonCreator
	public Base64DecodedSegment(@JsonProperty(GENERATED_COLUMN_OFFSET_PROPERTY) int generatedColumn,
			@JsonProperty(ORIGINAL_FILE_INDEX_PROPERTY) int originalFileIndex,
			@JsonProperty(ORIGINAL_LINE_NUMBER_PROPERTY) int originalLineNumber,
			@JsonProperty(ORIGINAL_COLUMN_OFFSET_PROPERTY) int originalColumnOffset) {
		this.generatedColumnOffset = generatedColumn;
		this.originalFileIndex = originalFileIndex;
		this.originalLineNumber = originalLineNumber;
		this.originalColumnOffset = originalColumnOffset;
	}

	/** Returns {@link #generatedColumnOffset} */
	public int getGeneratedColumnOffset() {
		return generatedColumnOffset;
	}

	/** Returns {@link #originalFileIndex} */
	public int getOriginalFileIndex() {
		return originalFileIndex;
	}

	/** Returns {@link #originalLineNumber} */
	public int getOriginalLineNumber() {
		return originalLineNumber;
	}

	/**
	 * Returns {@link #originalColumnOffset}
	 */
	public int getOriginalColumnOffset() {
		return originalColumnOffset;
	}

	@Override
	public String toString() {
		// Prints the four values in field order, e.g. "[4,0,12,8]" for generated column 4, file 0,
		// original line 12 and column 8.
		return "[" + generatedColumnOffset + "," + originalFileIndex + "," + originalLineNumber + ","
				+ originalColumnOffset + "]";
	}

	/**
	 * Equality looks only at the original file index and original line, so two segments on the
	 * same original line compare equal whatever their columns.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Base64DecodedSegment)) {
			return false;
		}

		Base64DecodedSegment others = (Base64DecodedSegment) other;
		if (originalFileIndex == others.getOriginalFileIndex()
				&& originalLineNumber == others.getOriginalLineNumber()) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares; change both together, or hash-based
		// collections will lose segments.
		return Objects.hash(originalFileIndex, originalLineNumber);
	}
}
