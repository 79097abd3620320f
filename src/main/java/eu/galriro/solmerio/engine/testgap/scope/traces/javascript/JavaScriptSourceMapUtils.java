package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Some functions to deal with JavaScript source map.
 */
public class JavaScriptSourceMapUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A comparator for use in the binary search, which compares {@link Base64DecodedSegment}s based on their
	 * generated column offsets.
	 */
	private static Comparator<Base64DecodedSegment> binarySearchDecodedSegmentComparator = Comparator
			.comparingInt(Base64DecodedSegment::getGeneratedColumnOffset);

	/**
	 * Given a pair of generated line number (1-based) and generated column offset, finds the segment holding the
	 * corresponding original line number and original column offset. These are taken from a decoded VLQ-encoded
	 * mapping string of a JavaScript source map.
	 *
	 * @return the segment or <code>null</code> if none could be found.
	 */
	static Base64DecodedSegment getOriginalPositionFor(int generatedLineNumber, int generatedColumnOffset,
			List<List<Base64DecodedSegment>> decodedSourceMap) {
		// Is the generated line in our source map at all?
		if (generatedLineNumber - 1 >= decodedSourceMap.size()) {
			return null;
		}

		// Line 1 is list index 0. The check above only bounds the index from above, so callers
		// must pass a line of at least 1.
		List<Base64DecodedSegment> lineMapping = decodedSourceMap.get(generatedLineNumber - 1);
		// A null marks a segment the decoder rejected. The whole line is then treated as
		// unmappable, and a null would also break the column comparator.
		if (lineMapping.contains(null)) {
			return null;
		}

		int matchedIndex = findCorrespondingDecodedSegmentIndex(lineMapping, generatedColumnOffset);
		// -1 means the column lies before the first mapped segment of the line.
		if (matchedIndex >= 0 && matchedIndex < lineMapping.size()) {
			return lineMapping.get(matchedIndex);
		} else {
			return null;
		}
	}

	/**
	 * Maps from a region in a JavaScript file to a line region in a TypeScript file. The start position is inclusive,
	 * the end position is exclusive, so its column is reduced by one before being used for the actual mapping.
	 *
	 * @return the result of the mapping. Will be <code>null</code> in case the start or the end could not be mapped.
	 */
	public static ReverseMappingResult mapToOriginalSourceLineRegion(GeneratedFilePosition inclusiveStartPosition,
			GeneratedFilePosition exclusiveEndPosition, JavaScriptSourceMap sourceMap) {

		// To find the TS file we only need the current start position.
		Base64DecodedSegment mappedInclusiveStartPosition = JavaScriptSourceMapUtils.getOriginalPositionFor(
				inclusiveStartPosition.line, inclusiveStartPosition.column, sourceMap.getDecodedMapping());
		if (mappedInclusiveStartPosition == null) {
			return null;
		}
		Integer startLine = findOriginalStartLine(inclusiveStartPosition, sourceMap);
		Integer endLine = findOriginalEndLine(exclusiveEndPosition, sourceMap);

		if (startLine == null || endLine == null) {
			return null;
		}

		// The file is taken from the start segment only; both returned lines are 1-based.
		String sourceFileName = sourceMap.getSources().get(mappedInclusiveStartPosition.getOriginalFileIndex());
		return new ReverseMappingResult(sourceFileName, startLine, endLine);
	}

	/**
	 * Finds the corresponding start line in the source (e.g. TypeScript) file for a given generated position. Basically
	 * a wrapper for {@link #getOriginalPositionFor}. This is just the line number in the original file plus one
	 * (because the original line numbers start with zero). The generated position is inclusive.
	 *
	 * @return the line or <code>null</code> if none could be found.
	 */
	private static Integer findOriginalStartLine(GeneratedFilePosition position, JavaScriptSourceMap sourceMap) {
		Base64DecodedSegment originalInclusiveStartPosition = JavaScriptSourceMapUtils.getOriginalPositionFor(
				position.line, position.column, sourceMap.getDecodedMapping());

		if (originalInclusiveStartPosition == null) {
			return null;
		}

		return originalInclusiveStartPosition.getOriginalLineNumber() + 1;
	}

	/**
	 * Finds the corresponding end line in the source (e.g. TypeScript) file for a given generated position. Basically a
	 * wrapper for {@link #getOriginalPositionFor}.
	 * <p>
	 * If the exclusive column is greater than 0, the method first uses the inclusive end position (column minus one)
	 * as a lookup key. This is most reliable. If no mapping is found for it, a warning is logged and a heuristic is
	 * used instead.
	 * <p>
	 * The heuristic maps the exclusive end position itself. If some segment exists on the same original line with a
	 * smaller original column, that line is taken as end line; otherwise the end is assumed to lie one line before it.
	 * This will still fail in many cases and is not meant as a generic solution.
	 *
	 * @return the line or <code>null</code> if none could be found.
	 */
	private static Integer findOriginalEndLine(GeneratedFilePosition position, JavaScriptSourceMap sourceMap) {
		// Column 0 has no inclusive predecessor on the same line, so that case goes straight to
		// the heuristic. E.g. exclusive end (10, 15) is looked up as (10, 14).
		if (position.column > 0) {
			GeneratedFilePosition inclusivePosition = new GeneratedFilePosition(position.line, position.column - 1);
			Base64DecodedSegment inclusiveEndSegment = JavaScriptSourceMapUtils.getOriginalPositionFor(
					inclusivePosition.line, inclusivePosition.column, sourceMap.getDecodedMapping());
			if (inclusiveEndSegment != null) {
				return inclusiveEndSegment.getOriginalLineNumber() + 1;
			}

			LOGGER.warn(
					"Istanbul reported the exclusive end position " + position + " in the generated file "
							+ sourceMap.getFile() + ". However, the corresponding inclusive end position "
							+ inclusivePosition + " cannot be mapped back to any source file. "
							+ "Attempting heuristic mapping instead.");
		}

		Base64DecodedSegment originalExclusiveEndPosition = JavaScriptSourceMapUtils.getOriginalPositionFor(
				position.line, position.column, sourceMap.getDecodedMapping());

		if (originalExclusiveEndPosition == null) {
			return null;
		}

		// The stored line is zero-based. For original line 7, this returns 8 (the same line,
		// 1-based) when an earlier segment exists, and 7 (the line before) when none does.
		if (JavaScriptSourceMapUtils.earlierSegmentExistsOnSameSourceLine(sourceMap, originalExclusiveEndPosition)) {
			return originalExclusiveEndPosition.getOriginalLineNumber() + 1;
		}
		return originalExclusiveEndPosition.getOriginalLineNumber();
	}

	/**
	 * For a given, sorted list of segments (within a single line of the JS file), finds the last one whose generated
	 * column offset is not greater than the given generated column offset. The generated column number is expected to
	 * be 0-based. The returned list index is also 0-based and is -1 if no such segment exists.
	 */
	private static int findCorrespondingDecodedSegmentIndex(List<Base64DecodedSegment> lineMapping,
			int generatedColumnOffset) {
		// Only the generated column of this probe matters, since the comparator ignores the rest.
		// The line must be sorted by generated column. With duplicate columns, any one of them may
		// be hit.
		int matchedIndex = Collections.binarySearch(lineMapping,
				new Base64DecodedSegment(generatedColumnOffset, 0, 0, 0), binarySearchDecodedSegmentComparator);

		if (matchedIndex < 0) {
			// See the documentation of binarySearch to know the rationale behind this
			matchedIndex = -matchedIndex - 2;
		}

		return matchedIndex;
	}

	/**
	 * Generates a full per-line decoded source map from a regular source map.
	 */
	public static List<List<Base64DecodedSegment>> decodeSourceMap(String generatedSourceMap) {
		// String.split drops trailing empty strings. Trailing empty generated lines therefore get
		// no entry, and lookups there fail the size check.
		String[] lines = generatedSourceMap.split(";");
		List<List<Base64DecodedSegment>> allDecodedMappings = new ArrayList<>();

		// File, original line and original column deltas carry over from one generated line to the
		// next. Only the generated column restarts at zero per line. E.g. deltas [0,0,3,4] then
		// [2,0,1,-2] give segments (0,0,3,4) and (2,0,4,2).
		int originalLineNumberIncrement = 0;
		int originalColumnOffsetIncrement = 0;
		int fileIndexIncrement = 0;

		for (String line : lines) {
			String[] mappings = line.split(",");

			List<Base64DecodedSegment> decodedLineMappings = new ArrayList<>();
			int generatedColumnOffsetIncrement = 0;
			for (String mapping : mappings) {
				ArrayList<Integer> decodedValues = Base64VlqDecoder.decode(mapping);
				if (decodedValues == null) {
					decodedLineMappings.add(null);
					continue;
				}

				// The first value is ALWAYS the 0-based column offset in the generated (e.g. JavaScript) file for which
				// the current mapping applies. An only element means that this segment of the generated file has no
				// mapped equivalent in the original file.
				generatedColumnOffsetIncrement += decodedValues.get(0);
				// A one-value segment still advances the generated column but is not stored, so a
				// lookup at its column resolves to the preceding mapped segment.
				if (decodedValues.size() == 1) {
					continue;
				}

				// For segments with existing mapping, the second value is the index of the original file in the
				// sources array. The third value is the 0-based line number in that original file to which the current
				// segment maps, the fourth value is the 0-based column number in that original file to which the
				// current segment maps.
				CCSMAssert.isTrue(decodedValues.size() >= 4, "Could not decode the source map! "
						+ "The provided list of decoded values did not contain at least 4 values.");
				fileIndexIncrement += decodedValues.get(1);
				originalLineNumberIncrement += decodedValues.get(2);
				originalColumnOffsetIncrement += decodedValues.get(3);

				decodedLineMappings.add(new Base64DecodedSegment(generatedColumnOffsetIncrement, fileIndexIncrement,
						originalLineNumberIncrement, originalColumnOffsetIncrement));
			}

			// Added even when empty, so list index i always stays generated line i + 1.
			allDecodedMappings.add(decodedLineMappings);
		}

		return allDecodedMappings;
	}

	/**
	 * Returns true iff there exists a segment in the source map on the same original line as the referenceSegment,
	 * with an original column offset smaller than that of the referenceSegment.
	 */
	public static boolean earlierSegmentExistsOnSameSourceLine(JavaScriptSourceMap sourceMap,
			Base64DecodedSegment referenceSegment) {
		// Scans every segment of the map and ignores the original file index, so a matching line
		// from another source also counts.
		for (List<Base64DecodedSegment> generatedLineMappings : sourceMap.getDecodedMapping()) {
			for (Base64DecodedSegment segment : generatedLineMappings) {
				if (segment == null) {
					continue;
				}

				if (segment.getOriginalLineNumber() == referenceSegment.getOriginalLineNumber()
						&& segment.getOriginalColumnOffset() < referenceSegment.getOriginalColumnOffset()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Represents the result of a reverse mapping from an inclusive "start" position and an exclusive "end" position.
	 */
	public static class ReverseMappingResult {
		/** The path of the file from the sources of the source map that the mapping maps to. */
		public final String sourceFileName;

		/** The start line in the specified file */
		public final int startLine;
		/** The end line in the specified file */
		public final int endLine;

		public ReverseMappingResult(String sourceFileName, int startLine, int endLine) {
			this.sourceFileName = sourceFileName;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}

	/**
	 * Represents a position in a generated file, determined by line number (1-based) and column offset (0-based).
	 */
	public static class GeneratedFilePosition {

		public final int line;
		public final int column;

		public GeneratedFilePosition(int line, int column) {
			this.line = line;
			this.column = column;
		}

		@Override
		public String toString() {
			return "[line=" + line + ", column=" + column + "]";
		}
	}
}
