package eu.galriro.check.framework.core.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Loads check descriptions (Markdown) from the class path folder {@value #DESCRIPTION_FOLDER}. Checks whose
 * annotation gives only an id are described by the file <code>&lt;id&gt;.md</code> there.
 */
public final class CheckDescriptionLoader {

	/** The class path folder holding the descriptions. */
	private static final String DESCRIPTION_FOLDER = "/check-descriptions/";

	/**
	 * Returns the content of the description file with the given name, looked up through the given class's
	 * loader; empty if there is no such file.
	 */
	public static Optional<String> getCheckDescription(Class<?> contextClass, String fileName) {
		try (InputStream input = contextClass.getResourceAsStream(DESCRIPTION_FOLDER + fileName)) {
			if (input == null) {
				return Optional.empty();
			}
			return Optional.of(new String(input.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read check description " + fileName, e);
		}
	}

	/** Prevents instantiation. */
	private CheckDescriptionLoader() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
