package org.solmerio.lib.commons.test;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.ArgumentsProvider;
import org.junit.jupiter.params.provider.ArgumentsSource;
import org.junit.jupiter.params.support.ParameterDeclarations;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Feeds a parameterized test one {@link ExpectedDataContainer} per expected-data file of the test class. The data
 * lie on the class path in the folder named after the test class, beside it (e.g.
 * <code>org/example/FooTest/</code> for <code>org.example.FooTest</code>), in any subfolders. Each file ending in
 * {@value Provider#EXPECTED_EXTENSION} is one case: its primary test resource is the file of the same name without
 * that extension, and all other files of its folder are its test resources too.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@ArgumentsSource(ExpectedResourceSource.Provider.class)
public @interface ExpectedResourceSource {

	/** Finds the cases of the test class. */
	class Provider implements ArgumentsProvider {

		/** The file name extension of the expected-data files. */
		public static final String EXPECTED_EXTENSION = ".expected";

		/** {@inheritDoc} */
		@Override
		public Stream<? extends Arguments> provideArguments(ParameterDeclarations parameters,
				ExtensionContext context) throws IOException, URISyntaxException {
			Class<?> testClass = context.getRequiredTestClass();
			URL folderUrl = testClass.getResource(testClass.getSimpleName());
			CCSMAssert.isNotNull(folderUrl, () -> "No expected-data folder " + testClass.getSimpleName() + " beside "
					+ testClass.getName() + " on the class path");
			Path packageFolder = Path.of(folderUrl.toURI()).getParent();
			List<Arguments> cases = new ArrayList<>();
			try (Stream<Path> files = Files.walk(packageFolder.resolve(testClass.getSimpleName()))) {
				for (Path expectedFile : files.filter(file -> file.toString().endsWith(EXPECTED_EXTENSION)).sorted()
						.toList()) {
					cases.add(Arguments.of(createContainer(testClass, packageFolder, expectedFile)));
				}
			}
			return cases.stream();
		}

		/** Creates the case of the given expected-data file. */
		private static ExpectedDataContainer createContainer(Class<?> testClass, Path packageFolder,
				Path expectedFile) throws IOException {
			String expectedName = expectedFile.getFileName().toString();
			Path primaryFile = expectedFile
					.resolveSibling(expectedName.substring(0, expectedName.length() - EXPECTED_EXTENSION.length()));
			CCSMAssert.isTrue(Files.isRegularFile(primaryFile), () -> "No test resource " + primaryFile
					+ " for the expected data " + expectedFile);
			List<Resource> testResources = new ArrayList<>();
			try (Stream<Path> siblings = Files.list(expectedFile.getParent())) {
				for (Path file : siblings.filter(sibling -> Files.isRegularFile(sibling)
						&& !sibling.toString().endsWith(EXPECTED_EXTENSION)).sorted().toList()) {
					testResources.add(toResource(testClass, packageFolder, file));
				}
			}
			return new ExpectedDataContainer(toResource(testClass, packageFolder, expectedFile),
					toResource(testClass, packageFolder, primaryFile), testResources);
		}

		/** Returns the class path resource of the file in the test class's package folder. */
		private static Resource toResource(Class<?> testClass, Path packageFolder, Path file) {
			return Resource.fromClasspath(testClass, packageFolder.relativize(file).toString().replace('\\', '/'));
		}
	}
}
