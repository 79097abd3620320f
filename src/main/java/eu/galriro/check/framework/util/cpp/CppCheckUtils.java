package eu.galriro.check.framework.util.cpp;

import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for the C and C++ checks. */
public final class CppCheckUtils {

	/** The extensions of header files. */
	private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++");

	/** Hidden constructor. */
	private CppCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the file with the given uniform path is a header file, judged by its extension. */
	public static boolean isHeaderFile(String uniformPath) {
		String fileName = StringUtils.getLastPart(uniformPath, '/');
		return fileName.contains(".")
				&& HEADER_EXTENSIONS.contains(StringUtils.getLastPart(fileName, '.').toLowerCase(Locale.ROOT));
	}
}
