/*
 * Checks that classes containing tests follow a naming pattern. initialize compiles the
 * configurable nameRegex into namePattern, and processEntity uses that field. initialize must
 * therefore run before any entity is processed, or namePattern is still null. Every TYPE,
 * interfaces included, is selected. Only types with at least one method annotated Test are matched
 * against the pattern, and a mismatch gives one finding on the type's first line.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.regex.Pattern;

/**
 * Requires that test classes (i.e., classes using {@code @Test} annotations and similar)
 * have a certain naming scheme.
 */
@ACheck(name = "Test class naming convention", description = "Test classes should be distinguishable from other classes by their name. "
		+ "Reports test classes whose name does not match a configured "
		+ " pattern.", groupName = "Test Conventions", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.JAVA }, parameters = {
						ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class TestClassNamingConventionCheck extends EntityCheckBase {

	/** Test annotation. */
	private static final String TEST_ANNOTATION = "Test";

	/** Regular expression for test class names. */
	@ACheckOption(name = "Test class naming convention: naming pattern", description = "The name of a test class has to match this regular expression.")
	private String nameRegex = "^.*Test$";

	/** Pattern compiled from {@link #nameRegex}. */
	private Pattern namePattern;

	@Override
	public void initialize() {
		// The regex is compiled once from whatever nameRegex holds at this point. An invalid
		// expression throws PatternSyntaxException here instead of during processing.
		namePattern = Pattern.compile(nameRegex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Types without test methods never produce a finding, whatever their name.
		if (!hasTestMethods(entity)) {
			return;
		}

		// matches() must cover the whole name. With the default "^.*Test$", "FooTest" passes,
		// while "FooTests" and "TestFoo" are reported.
		if (!namePattern.matcher(entity.getName()).matches()) {
			// The message quotes the raw regex text, not the compiled pattern.
			createFindingOnFirstLine(
					new StringBuilder().append("The class '").append(entity.getName()).append("' does not match ")
							.append("the pattern '").append(nameRegex).append("'.").toString(),
					entity);
		}
	}

	/**
	 * Checks if the given class contains methods with test annotations.
	 */
	private boolean hasTestMethods(ShallowEntity type) throws CheckException {
		// anyMatch stops at the first method that has an annotation whose name equals "Test"
		// exactly. Annotation names are compared as getName returns them.
		return select(type, "METHOD").stream()
				.anyMatch(method -> LanguageFeatureParser.JAVA.getAnnotations(method).stream()
						.anyMatch(annotation -> TEST_ANNOTATION.equals(annotation.getName())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getXPathSelectionString() {
		// this explicitly also includes interfaces
		return "//TYPE";
	}

}
