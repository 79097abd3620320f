package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.GeneratedFilePosition;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.ReverseMappingResult;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests mapping generated positions back to the original lines through a decoded source map. */
class JavaScriptSourceMapUtilsTest {

	/**
	 * Mappings of a generated file <code>app.js</code>: line 1 to original line 0; line 2 column 0 to original line 2
	 * and column 4 to original line 2 column 4; line 3 back to original line 1 (negative deltas); line 4 unmapped;
	 * line 5 from column 2 on to original line 21 (a value of two digits).
	 */
	private static final String MAPPINGS = "AAAA;AAEA,IAAI;AADJ;;EAoBA";

	/** Maps generated regions to the original lines, across lines, and fails where nothing is mapped. */
	@Test
	void mapsGeneratedRegionsToOriginalLines() {
		JavaScriptSourceMap sourceMap = new JavaScriptSourceMap("app.js", List.of("app.ts"), MAPPINGS);
		sourceMap.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(sourceMap.getMappings()));

		assertRegion(sourceMap, 2, 4, 2, 10, 3, 3);
		assertRegion(sourceMap, 1, 0, 3, 5, 1, 2);
		assertRegion(sourceMap, 5, 2, 5, 6, 22, 22);
		assertThat(map(sourceMap, 5, 0, 5, 1)).isNull();
		assertThat(map(sourceMap, 4, 0, 4, 1)).isNull();
	}

	/** Decodes signs and multi-digit values, and rejects characters outside Base64 and unfinished values. */
	@Test
	void decodesBase64Vlq() {
		assertThat(Base64VlqDecoder.decode("AAgBC")).containsExactly(0, 0, 16, 1);
		assertThat(Base64VlqDecoder.decode("DJ")).containsExactly(-1, -4);
		assertThat(Base64VlqDecoder.decode("A*")).isNull();
		assertThat(Base64VlqDecoder.decode("Ag")).isNull();
	}

	/** Asserts that the generated region maps to the given 1-based lines of <code>app.ts</code>. */
	private static void assertRegion(JavaScriptSourceMap sourceMap, int startLine, int startColumn, int endLine,
			int endColumn, int originalStartLine, int originalEndLine) {
		ReverseMappingResult result = map(sourceMap, startLine, startColumn, endLine, endColumn);
		assertThat(result.sourceFileName).isEqualTo("app.ts");
		assertThat(List.of(result.startLine, result.endLine)).containsExactly(originalStartLine, originalEndLine);
	}

	/** Maps the generated region from the inclusive start to the exclusive end. */
	private static ReverseMappingResult map(JavaScriptSourceMap sourceMap, int startLine, int startColumn,
			int endLine, int endColumn) {
		return JavaScriptSourceMapUtils.mapToOriginalSourceLineRegion(
				new GeneratedFilePosition(startLine, startColumn), new GeneratedFilePosition(endLine, endColumn),
				sourceMap);
	}
}
