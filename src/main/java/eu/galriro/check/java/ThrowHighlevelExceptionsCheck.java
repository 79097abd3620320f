/*
 * Reports each generic exception type in a method's thrown types. The check is skipped when the
 * method carries an annotation from the configured filter set. initialize rewrites the filter
 * names by trimming them and removing a leading "@", so they compare directly against annotation
 * entity names; processEntity depends on that form. Methods without thrown types return before any
 * annotation lookup.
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
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks if a method throws high level exception types (Throwable, Error, Exception and RuntimeException).
 */
@ACheck(name = "Throw of generic exception", description = "The exceptions java.lang.Throwable, java.lang.Error, java.lang.RuntimeException "
		+ "and and java.lang.Exception may not be thrown by methods. Appropriate subclasses should be used instead.", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = {
				ELanguage.JAVA }, parameters = {
						ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowHighlevelExceptionsCheck extends EntityCheckBase {

	/** Filtered method annotations. */
	@ACheckOption(name = "Throw of generic exception: Method annotation filter", description = "The check will be disabled if the method is annotated with one of these annotations (comma-separated list).")
	private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() {
		// The field is replaced by a new normalized set. For example, " @Override" becomes
		// "Override", so the defaults end up as {"Override", "Test"}.
		filteredMethodAnnotations = filteredMethodAnnotations.stream()
				.map(annotationName -> annotationName.trim())
				.map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getXPathSelectionString() {
		// There is no subtype filter, so every METHOD entity is examined.
		return "//METHOD";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<String> thrownTypes = JavaLanguageFeatureParser.getThrownTypes(entity);
		// A method with no thrown types can give no finding, so annotation parsing is skipped.
		if (thrownTypes.isEmpty()) {
			return;
		}

		// skip methods carrying one of the filtered annotations
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(entity);
		// One filtered annotation suppresses the whole method. An @Override method declaring
		// "throws Exception" is not reported.
		if (annotations.stream().map(a -> a.getName()).anyMatch(name -> filteredMethodAnnotations.contains(name))) {
			return;
		}

		// Each generic type gives its own finding, so "throws Exception, Error" yields two.
		for (String thrownType : thrownTypes) {
			// Which type names count as generic is decided entirely by isGenericExceptionClass.
			if (JavaLanguageFeatureParser.isGenericExceptionClass(thrownType)) {
				createFinding(new StringBuilder().append("Method throws generic exception of type '").append(thrownType)
						.append("'").toString(), entity);
			}
		}
	}

}
