package org.solmerio.lib.commons.uniformpath;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** Tests parsing and string forms of {@link UniformPath}. */
class UniformPathTest {

	/** The string form names the type by its prefix segment, except for code, and parses back. */
	@Test
	void parseStringForm() {
		UniformPath code = UniformPath.parse("src/main/A.java");
		assertThat(code.getType()).isEqualTo(EType.CODE);
		assertThat(code.getPathSegments()).containsExactly("src", "main", "A.java");

		UniformPath architecture = UniformPath.parse("-architectures-/arch/system.architecture");
		assertThat(architecture.getType()).isEqualTo(EType.ARCHITECTURE);
		assertThat(architecture.getPathSegmentsString()).isEqualTo("arch/system.architecture");

		UniformPath testRoot = UniformPath.parse("-test-");
		assertThat(testRoot.getType()).isEqualTo(EType.TEST);
		assertThat(testRoot.getPathSegments()).isEmpty();

		for (UniformPath path : List.of(code, architecture, testRoot, UniformPath.parse(""))) {
			assertThat(UniformPath.parse(path.toString())).isEqualTo(path);
			assertThat(UniformPath.parse(path.getType(), path.getPathSegmentsString())).isEqualTo(path);
			assertThat(UniformPath.ofSegments(path.getType(), path.getPathSegments())).isEqualTo(path);
		}
		assertThat(architecture).hasToString("-architectures-/arch/system.architecture");
	}

	/** Empty segments are rejected by parse, but dropped by the lenient conversion of string paths. */
	@Test
	void emptySegments() {
		assertThatThrownBy(() -> UniformPath.parse("src//A.java")).isInstanceOf(AssertionError.class);
		assertThatThrownBy(() -> UniformPath.ofSegments(EType.CODE, List.of("a/b"))).isInstanceOf(AssertionError.class);
		assertThat(UniformPathCompatibilityUtil.convert("/-test-//t/x/")).isEqualTo(UniformPath.parse("-test-/t/x"));
	}

	/** Types are found by the ordinals that serializers store; prefixes are segment-wise and typed. */
	@Test
	void typesAndPrefixes() {
		for (EType type : EType.values()) {
			assertThat(EType.valueOf(type.ordinal())).isEqualTo(type);
		}
		UniformPath path = UniformPath.parse("foo/bar");
		assertThat(path.startsWith(UniformPath.parse("foo"))).isTrue();
		assertThat(path.startsWith(UniformPath.parse("fo"))).isFalse();
		assertThat(path.startsWith(UniformPath.parse("-test-/foo"))).isFalse();
	}
}
