package org.solmerio.lib.commons.string;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tests {@link StringUtils}. */
class StringUtilsTest {

	/** Escaped separators and backslashes stay in their part; other backslashes and empty parts are kept. */
	@Test
	void splitWithEscapeCharacter() {
		assertThat(StringUtils.splitWithEscapeCharacter("a\\,b,c\\\\,d\\x,,", ',')).containsExactly("a,b", "c\\",
				"d\\x", "", "");
		assertThat(StringUtils.splitWithEscapeCharacter("a", ',')).containsExactly("a");
		assertThat(StringUtils.splitWithEscapeCharacter("", ',')).isEmpty();
	}

	/** Parts are trimmed and empty parts dropped. */
	@Test
	void splitToList() {
		assertThat(StringUtils.splitToList("push, 4 ,, label", ",")).containsExactly("push", "4", "label");
		assertThat(StringUtils.splitToList(" ", ",")).isEmpty();
	}

	/** Splitting at the first or last separator, also when it is missing. */
	@Test
	void splitAtFirstAndLast() {
		assertThat(StringUtils.splitAtFirst("Map.Entry.Key", ".").getFirst()).isEqualTo("Map");
		assertThat(StringUtils.splitAtFirst("Map.Entry.Key", ".").getSecond()).isEqualTo("Entry.Key");
		assertThat(StringUtils.splitAtFirst("Map", ".").getFirst()).isEqualTo("Map");
		assertThat(StringUtils.splitAtFirst(".x", ".").getFirst()).isEmpty();
		assertThat(StringUtils.splitAtLast("RED!AUTO!X", '!').getFirst()).isEqualTo("RED!AUTO");
		assertThat(StringUtils.splitAtLast("RED!AUTO!X", '!').getSecond()).isEqualTo("X");
	}

	/** Prefixes, suffixes, first and last parts, quotes. */
	@Test
	void stripping() {
		assertThat(StringUtils.stripPrefix("#define X", "#")).isEqualTo("define X");
		assertThat(StringUtils.stripPrefix("define", "#")).isEqualTo("define");
		assertThat(StringUtils.stripSuffix("'name'", "'")).isEqualTo("'name");
		assertThat(StringUtils.getLastPart("a.b.C", '.')).isEqualTo("C");
		assertThat(StringUtils.getLastPart("C", '.')).isEqualTo("C");
		assertThat(StringUtils.getFirstPart("true x", ' ')).isEqualTo("true");
		assertThat(StringUtils.getFirstPart("true", ' ')).isEqualTo("true");
		assertThat(StringUtils.removeDoubleQuotes("\"a, b\"")).isEqualTo("a, b");
		assertThat(StringUtils.ensureEndsWith("http://h", "/")).isEqualTo("http://h/");
		assertThat(StringUtils.ensureEndsWith("http://h/", "/")).isEqualTo("http://h/");
	}

	/** Escaping works in one pass and unescaping reverts it. */
	@Test
	void escapeAndUnescape() {
		Map<String, String> escapes = Map.of("\\", "\\\\", "\"", "\\\"");
		String escaped = StringUtils.escapeChars("say \"a\\b\"", escapes);
		assertThat(escaped).isEqualTo("say \\\"a\\\\b\\\"");
		assertThat(StringUtils.unescapeChars(escaped, escapes)).isEqualTo("say \"a\\b\"");
		assertThat(StringUtils.unescapeChars("line1\\nline2", StringUtils.ESCAPE_NEWLINE)).isEqualTo("line1\nline2");
	}

	/** All kinds of line breaks are recognized. */
	@Test
	void lineBreaks() {
		assertThat(StringUtils.splitLines("a\r\nb\rc\n\nd\n")).containsExactly("a", "b", "c", "", "d");
		assertThat(StringUtils.replaceLineBreaks("a\r\nb\rc\n", "|")).isEqualTo("a|b|c|");
	}
}
