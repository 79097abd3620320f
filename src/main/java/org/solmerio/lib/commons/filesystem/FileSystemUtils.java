package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for files, file names and paths. */
public final class FileSystemUtils {

	/** The separator used in normalized paths. */
	private static final char UNIFORM_SEPARATOR = '/';

	/** Not instantiable. */
	private FileSystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Copies everything from the input stream to the output stream. Neither stream is closed. */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		input.transferTo(output);
	}

	/** Reads the whole file as UTF-8. */
	public static String readFile(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Reads the lines of the file as UTF-8. */
	public static List<String> readLinesUTF8(Path path) throws IOException {
		return Files.readAllLines(path, StandardCharsets.UTF_8);
	}

	/** Writes the content to the file in the given encoding, replacing an existing file. */
	public static void writeFile(File file, String content, Charset encoding) throws IOException {
		Files.writeString(file.toPath(), content, encoding);
	}

	/**
	 * Writes the lines to the file in the given encoding, each followed by the platform's line separator, replacing
	 * an existing file.
	 */
	public static void writeLines(Path path, Collection<String> lines, Charset encoding) throws IOException {
		Files.write(path, lines, encoding);
	}

	/** Writes the lines to the file as UTF-8, like {@link #writeLines(Path, Collection, Charset)}. */
	public static void writeLines(File file, Collection<String> lines) throws IOException {
		writeLines(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/** Replaces the platform's file separator by '/'. */
	public static String normalizeSeparators(String path) {
		return path.replace(File.separatorChar, UNIFORM_SEPARATOR);
	}

	/** Splits the path, after {@link #normalizeSeparators(String) normalizing}, at '/'. */
	public static String[] getPathSegments(String path) {
		return normalizeSeparators(path).split(String.valueOf(UNIFORM_SEPARATOR));
	}

	/** Returns the extension of the file's name (the part after the last dot), or <code>null</code> if it has none. */
	public static String getFileExtension(File file) {
		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex < 0) {
			return null;
		}
		return name.substring(dotIndex + 1);
	}

	/**
	 * Returns the last segment of the '/'-separated path without its extension (the part from the last dot on). E.g.
	 * "models/my_model.slx" gives "my_model".
	 */
	public static String getFilenameWithoutExtension(String path) {
		String name = path.substring(path.lastIndexOf(UNIFORM_SEPARATOR) + 1);
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex < 0) {
			return name;
		}
		return name.substring(0, dotIndex);
	}
}
