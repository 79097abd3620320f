package org.solmerio.lib.commons.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A readable resource, either a file or an entry on the class path, addressed by a path. Its content is read anew
 * on each access, as UTF-8 text; read errors are thrown as {@link UncheckedIOException}.
 */
public final class Resource {

	/** The path by which the resource is addressed, see {@link #getPath()}. */
	private final String path;

	/** Location to read the content from. */
	private final URL url;

	/** Constructor. */
	private Resource(String path, URL url) {
		this.path = path;
		this.url = url;
	}

	/** Returns the resource for the given file, whose path is the file's path as given. */
	public static Resource fromFile(Path file) {
		try {
			return new Resource(file.toString(), file.toUri().toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("No URL for file " + file, e);
		}
	}

	/**
	 * Returns the class path resource with the given path, which is relative to the package of the context class
	 * unless it starts with '/' (as in {@link Class#getResource(String)}). The resource's path is its full name on
	 * the class path, e.g. <code>org/example/data.tsv</code>.
	 */
	public static Resource fromClasspath(Class<?> contextClass, String path) {
		URL url = contextClass.getResource(path);
		CCSMAssert.isNotNull(url, () -> "No class path resource " + path + " relative to " + contextClass.getName());
		String packagePath = contextClass.getPackageName().replace('.', '/');
		if (path.startsWith("/")) {
			return new Resource(path.substring(1), url);
		}
		if (packagePath.isEmpty()) {
			return new Resource(path, url);
		}
		return new Resource(packagePath + "/" + path, url);
	}

	/** Returns the path of the resource: the file path or the full class path name. */
	public String getPath() {
		return path;
	}

	/** Returns the last segment of the path. */
	public String getName() {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** Returns whether the name ends with '.' and the given extension. */
	public boolean hasExtension(String extension) {
		return getName().endsWith("." + extension);
	}

	/** Returns the bytes of the resource. */
	public byte[] getAsByteArray() {
		try (InputStream input = url.openStream()) {
			return input.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read resource " + path, e);
		}
	}

	/** Returns the content exactly as stored, decoded as UTF-8. */
	public String getContentAsRawString() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/** Returns the content decoded as UTF-8, with all line breaks ("\r\n", "\r") replaced by "\n". */
	public String getContent() {
		return getContentAsRawString().replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Returns the lines of the content, without line breaks, in a new modifiable list. */
	public List<String> getLines() {
		return new ArrayList<>(getContentAsRawString().lines().toList());
	}

	/** Two resources are equal if they have the same path and location. */
	@Override
	public boolean equals(Object other) {
		return other instanceof Resource resource && path.equals(resource.path)
				&& url.toExternalForm().equals(resource.url.toExternalForm());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return path;
	}
}
