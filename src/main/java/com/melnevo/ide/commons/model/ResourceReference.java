package com.melnevo.ide.commons.model;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;

/** Reference to a local file or folder, given by its URI. */
public final class ResourceReference {

	/** The URI of the resource. */
	private final URI uri;

	/** Whether the resource is a file (else a folder). */
	private final boolean file;

	/** Constructor. */
	private ResourceReference(URI uri, boolean file) {
		this.uri = Objects.requireNonNull(uri);
		this.file = file;
	}

	/** Creates a reference to the file with the given URI. */
	public static ResourceReference forFile(URI uri) {
		return new ResourceReference(uri, true);
	}

	/** Creates a reference to the folder with the given URI. */
	public static ResourceReference forFolder(URI uri) {
		return new ResourceReference(uri, false);
	}

	/** Returns whether this references a file. */
	public boolean isFile() {
		return file;
	}

	/** Returns the URI of the resource. */
	public URI toUri() {
		return uri;
	}

	/** Returns the local path of the resource. */
	public Path toPath() {
		return Path.of(uri);
	}

	/** Returns whether this resource is the given one or lies below it. */
	public boolean isAtOrBelow(ResourceReference other) {
		return toPath().normalize().startsWith(other.toPath().normalize());
	}

	/** Returns a string to show the user. */
	public String toDisplayString() {
		return "file".equals(uri.getScheme()) ? toPath().toString() : uri.toString();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceReference reference && reference.uri.equals(uri) && reference.file == file;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toDisplayString();
	}
}
