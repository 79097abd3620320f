package eu.galriro.check.framework.core.option;

/** The value types of check options in a check-options TSV file. */
public enum EToolCheckOptionType {

	/** <code>true</code> or <code>false</code>. */
	BOOLEAN,

	/** A whole number. */
	INTEGER,

	/** A single-line text; for a collection option, entries separated by commas (<code>\,</code> for a comma). */
	STRING,

	/** A text whose line breaks are written as <code>\n</code>; for a collection option, one entry per line. */
	MULTILINE_STRING
}
