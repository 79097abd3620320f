package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Knows all checks. Checks are found on the class path: every non-abstract class annotated with {@link Check} or
 * {@link ACheck} in the scanned folders or jars is registered; it must extend {@link CheckImplementationBase}.
 * Check ids get their readable name and enablement from the bundled check mappings
 * (<code>/check-mappings.tsv</code> on the class path) if they have a row there.
 */
public class CheckRegistry {

	/** The class path location of the bundled check mappings. */
	private static final String BUNDLED_MAPPINGS = "/check-mappings.tsv";

	/** The file name extension of class files. */
	private static final String CLASS_EXTENSION = ".class";

	/** The singleton instance. */
	private static CheckRegistry instance;

	/** The bundled check mappings by check id. */
	private final Map<String, CheckMapping> bundledMappings;

	/** The registered checks by class name. */
	private final Map<String, CheckInfo> checks = new TreeMap<>();

	/** Constructor. */
	private CheckRegistry() {
		bundledMappings = CheckMappingAndCheckOptionTSVUtils
				.readCheckMappingsFromTsv(Resource.fromClasspath(CheckRegistry.class, BUNDLED_MAPPINGS));
	}

	/** Returns the singleton instance. */
	public static synchronized CheckRegistry getInstance() {
		if (instance == null) {
			instance = new CheckRegistry();
		}
		return instance;
	}

	/**
	 * Registers the checks in the given package and its subpackages, in all class path folders and jars of the
	 * registry's class loader.
	 */
	public synchronized void registerChecksByServiceLoader(String packageName) {
		String packagePath = packageName.replace('.', '/');
		try {
			for (URL url : Collections.list(CheckRegistry.class.getClassLoader().getResources(packagePath))) {
				if (url.getProtocol().equals("jar")) {
					registerChecksFromJar(((JarURLConnection) url.openConnection()).getJarFileURL(), packagePath + "/");
				} else {
					Path packageFolder = toFile(url).toPath();
					Path classPathFolder = packageFolder;
					for (int i = 0; i < packageName.split("\\.").length; i++) {
						classPathFolder = classPathFolder.getParent();
					}
					registerChecksFromFolder(classPathFolder, packageFolder);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read the class path", e);
		}
	}

	/** Registers the checks in the given class path folder. */
	public synchronized void registerChecksFromClasspathDirectory(File directory) throws IOException {
		registerChecksFromFolder(directory.toPath(), directory.toPath());
	}

	/** Registers the checks in the given jar, which must be on the registry's class path. */
	public synchronized void loadChecksFromJar(File jarFile) throws IOException {
		registerChecksFromJar(jarFile.toURI().toURL(), "");
	}

	/** Registers the checks in the given subfolder of a class path folder. */
	private void registerChecksFromFolder(Path classPathFolder, Path subfolder) throws IOException {
		try (Stream<Path> files = Files.walk(subfolder)) {
			for (Path file : files.filter(path -> path.toString().endsWith(CLASS_EXTENSION)).toList()) {
				registerIfCheck(classPathFolder.relativize(file).toString().replace(File.separatorChar, '/'));
			}
		}
	}

	/** Registers the checks of the jar at the given location whose class file paths start with the prefix. */
	private void registerChecksFromJar(URL jarLocation, String pathPrefix) throws IOException {
		try (JarFile jar = new JarFile(toFile(jarLocation))) {
			for (String entry : jar.stream().map(Object::toString).toList()) {
				if (entry.startsWith(pathPrefix) && entry.endsWith(CLASS_EXTENSION)) {
					registerIfCheck(entry);
				}
			}
		}
	}

	/** Returns the file at the given location. */
	private static File toFile(URL location) throws IOException {
		try {
			return Path.of(location.toURI()).toFile();
		} catch (URISyntaxException e) {
			throw new IOException("Invalid location " + location, e);
		}
	}

	/** Registers the class with the given class file path (e.g. <code>a/b/C.class</code>) if it is a check. */
	private void registerIfCheck(String classFilePath) {
		String className = classFilePath.substring(0, classFilePath.length() - CLASS_EXTENSION.length()).replace('/',
				'.');
		if (className.endsWith("module-info") || className.endsWith("package-info")) {
			return;
		}
		Class<?> type;
		try {
			type = Class.forName(className, false, CheckRegistry.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Class " + className + " is not on the class path", e);
		}
		if ((!type.isAnnotationPresent(Check.class) && !type.isAnnotationPresent(ACheck.class))
				|| Modifier.isAbstract(type.getModifiers())) {
			return;
		}
		CCSMAssert.isTrue(CheckImplementationBase.class.isAssignableFrom(type),
				() -> className + " is annotated as a check but does not extend CheckImplementationBase");
		Class<? extends CheckImplementationBase> checkClass = type.asSubclass(CheckImplementationBase.class);
		checks.put(className, new CheckInfo(checkClass, bundledMappings));
	}

	/** Returns the infos of all registered checks, ordered by class name. */
	public synchronized List<CheckInfo> getChecksInfos() {
		return new ArrayList<>(checks.values());
	}
}
