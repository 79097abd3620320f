package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The languages the check framework knows, each with a readable name and the file extensions
 * (lower case, without the dot) that identify its files.
 */
public enum ELanguage {

	/** SAP ABAP. */
	ABAP("ABAP", "abap"),

	/** ABAP core data services (views and access controls). */
	ABAP_CDS("ABAP CDS", "asddls", "asdcls", "ddls", "dcls", "srvd", "ddlx", "abap_cds", "abap_ddlx"),

	/** C. */
	C("C", "c", "h"),

	/** C++. */
	CPP("C++", "cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx", "h++", "h", "inl", "ipp", "tpp"),

	/** Microsoft C++/CLI. Its files carry C++ extensions, so it is only chosen by an explicit mapping. */
	CPP_MS_CLI("C++/CLI"),

	/** C#. */
	CS("C#", "cs"),

	/** IBM Extended SQL (ESQL). */
	ESQL("ESQL", "esql"),

	/** Gosu. */
	GOSU("Gosu", "gs", "gsx", "gst", "gsp"),

	/** IEC 61131-3 structured text. */
	IEC61131("IEC 61131-3", "st", "iecst", "scl"),

	/** Java. */
	JAVA("Java", "java"),

	/** JavaScript. */
	JAVASCRIPT("JavaScript", "js", "mjs", "cjs", "jsx"),

	/** Line-based view of any text file; the language of files no other language claims. */
	LINE("Line"),

	/** MATLAB. */
	MATLAB("Matlab", "m"),

	/** Objective-C. */
	OBJECTIVE_C("Objective-C", "m", "h"),

	/** Objective-C++. */
	OBJECTIVE_CPP("Objective-C++", "mm", "h"),

	/** Oracle PL/SQL. */
	PLSQL("PL/SQL", "pls", "plsql", "pkb", "pks", "pck", "prc", "fnc", "trg", "sql"),

	/** Python. */
	PYTHON("Python", "py"),

	/** Simulink and Stateflow models. */
	SIMULINK("Simulink", "mdl", "slx", "sldd"),

	/** SAP HANA SQLScript. */
	SQLSCRIPT("SQLScript", "hdbprocedure", "hdbfunction", "hdbtablefunction", "hdbscalarfunction"),

	/** Plain text. */
	TEXT("Text", "txt"),

	/** XML. */
	XML("XML", "xml"),

	/** Xtend. */
	XTEND("Xtend", "xtend");

	/** The name shown to users. */
	private final String readableName;

	/** The file extensions (lower case, without dot). */
	private final Set<String> fileExtensions;

	/** Constructor. */
	ELanguage(String readableName, String... fileExtensions) {
		this.readableName = readableName;
		this.fileExtensions = Set.of(fileExtensions);
	}

	/** Returns the name shown to users, e.g. "C++" for {@link #CPP}. */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * Returns all languages whose file extensions match the extension of the given path (compared
	 * case-insensitively), in declaration order; empty if none does. A <code>.h</code> file, for
	 * example, yields C, C++, Objective-C and Objective-C++.
	 */
	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		EnumSet<ELanguage> result = EnumSet.noneOf(ELanguage.class);
		String extension = getExtension(path);
		for (ELanguage language : values()) {
			if (language.fileExtensions.contains(extension)) {
				result.add(language);
			}
		}
		return result;
	}

	/**
	 * Returns the language of the given path: the first language in declaration order whose
	 * extensions match, or {@link #LINE} if no language claims the extension.
	 */
	public static ELanguage fromPath(String path) {
		Set<ELanguage> languages = getAllLanguagesForPath(path);
		if (languages.isEmpty()) {
			return LINE;
		}
		return languages.iterator().next();
	}

	/** Returns the lower-case extension of the last path segment, or the empty string if it has none. */
	private static String getExtension(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
