package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.UnaryOperator;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for the class path. */
public final class ClassPathUtils {

	/** Not instantiable. */
	private ClassPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the absolute path of the class path entry that holds the class: the jar file or the root directory of
	 * the class files.
	 * 
	 * @param environmentResolver
	 *            turns the class file's URL, as the class loader reports it, into a <code>file:</code> or
	 *            <code>jar:</code> URL. Needed only where class loaders use URLs of their own (e.g. a plug-in
	 *            host); <code>null</code> uses the URL as it is.
	 */
	public static String createClassPath(UnaryOperator<URL> environmentResolver, Class<?> clazz) throws IOException {
		String classFileName = clazz.getName().replace('.', '/') + ".class";
		URL url = clazz.getClassLoader().getResource(classFileName);
		if (url == null) {
			throw new IOException("No class file found for " + clazz.getName());
		}
		if (environmentResolver != null) {
			url = environmentResolver.apply(url);
		}
		try {
			if ("jar".equals(url.getProtocol())) {
				URL jarFileUrl = ((JarURLConnection) url.openConnection()).getJarFileURL();
				return new File(jarFileUrl.toURI()).getAbsolutePath();
			}
			if ("file".equals(url.getProtocol())) {
				String classFilePath = new File(url.toURI()).getAbsolutePath();
				int depth = classFileName.split("/").length;
				File root = new File(classFilePath);
				for (int i = 0; i < depth; i++) {
					root = root.getParentFile();
				}
				return root.getAbsolutePath();
			}
		} catch (URISyntaxException e) {
			throw new IOException("Invalid class file location " + url, e);
		}
		throw new IOException("Unsupported class file location " + url);
	}
}
