package eu.galriro.check.framework.scanner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Scans texts into token lists with the scanner of their language. */
public final class ScannerUtils {

	/** The origin id of tokens scanned without an origin. */
	private static final String NO_ORIGIN = "";

	/** The origin id of tokens scanned by {@link #getTokensForTesting(String, ELanguage)}. */
	private static final String TEST_ORIGIN = "test";

	/** Hidden constructor. */
	private ScannerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the tokens (comments included) of the text in the given language, with the empty
	 * origin id.
	 *
	 * @throws UnsupportedOperationException
	 *             if the language has no scanner yet.
	 */
	public static List<IToken> getTokens(String text, ELanguage language) {
		return getTokens(text, language, NO_ORIGIN);
	}

	/**
	 * Returns the tokens (comments included) of the text in the given language. The list is a
	 * fresh, modifiable list.
	 *
	 * @param originId
	 *            the id stored in the tokens, usually the uniform path of the scanned file.
	 * @throws UnsupportedOperationException
	 *             if the language has no scanner yet.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		if (language == ELanguage.ABAP || language == ELanguage.ABAP_CDS) {
			return AbapScanner.forLanguage(language).scan(text, originId);
		}
		if (language == ELanguage.IEC61131) {
			return Iec61131Scanner.scan(text, originId);
		}
		if (SqlLikeScanner.LANGUAGES.contains(language)) {
			return SqlLikeScanner.scan(text, language, originId);
		}
		if (language == ELanguage.MATLAB) {
			return MatlabScanner.scan(text, originId);
		}
		if (language == ELanguage.PYTHON) {
			return PythonScanner.scan(text, originId);
		}
		CLikeScanner scanner = CLikeScanner.forLanguage(language);
		if (scanner == null) {
			throw new UnsupportedOperationException(
					"Cannot scan " + language.getReadableName() + " code: there is no scanner for this language yet.");
		}
		return scanner.scan(text, originId);
	}

	/** Returns the tokens of a text given in a test, with the origin id <code>test</code>. */
	public static List<IToken> getTokensForTesting(String text, ELanguage language) {
		return getTokens(text, language, TEST_ORIGIN);
	}

	/**
	 * Reads a table of space-separated entries <code>text=TYPE</code>, or just <code>word</code> for a
	 * word whose type is named like the upper-cased word (a <code>-</code> read as <code>_</code>),
	 * into a map in table order. An entry's text is everything before the last <code>=</code>.
	 */
	/* package */ static Map<String, ETokenType> readTable(String table) {
		Map<String, ETokenType> map = new LinkedHashMap<>();
		for (String entry : table.trim().split(" +")) {
			int separator = entry.lastIndexOf('=');
			if (separator <= 0) {
				map.put(entry, ETokenType.valueOf(entry.toUpperCase(Locale.ROOT).replace('-', '_')));
			} else {
				map.put(entry.substring(0, separator), ETokenType.valueOf(entry.substring(separator + 1)));
			}
		}
		return map;
	}

	/** Returns the index of the line break ending the line at the position, or the text's end. */
	/* package */ static int lineEnd(String text, int position) {
		int end = text.indexOf('\n', position);
		if (end < 0) {
			return text.length();
		}
		if (end > position && text.charAt(end - 1) == '\r') {
			return end - 1;
		}
		return end;
	}
}
