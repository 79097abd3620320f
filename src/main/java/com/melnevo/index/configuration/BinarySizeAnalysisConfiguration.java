/*
 * Sets up the experimental substring-clone finding, which reports string-literal clones that could
 * be shared to save binary space. The constructor exposes three option fields and links each one
 * to the finding descriptor. registerQualityIndicators makes the configuration and, for projects
 * with a supported language, the finding's items visible. configureProjectInternal then adds the
 * findings schema entry, the clone index and a parallel change-processor trigger that passes the
 * three option values to CommonSubstringsAnalysisStep.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.binary_size.common_substrings.CommonSubstringsAnalysisStep;
import com.melnevo.index.binary_size.common_substrings.StringLiteralSubstringCloneIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration of the experimental Binary Size quality indicator.
 */
public class BinarySizeAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * The list of languages that this quality indicator analyzes.
	 */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES;

	@ConfigExposed(name = "Minimum substring clone length", visibility = ConfigExposed.EConfigVisibility.DEFAULT,
			description = """
					Configures the minimum length of reported clones (in number of characters). Clones that are shorter \
					than the configured length are ignored.
					""")
	public int minimumSubstringCloneLength = 8;

	@ConfigExposed(name = "Minimum potential savings per clone class", visibility = ConfigExposed.EConfigVisibility.DEFAULT,
			description = """
					Configures the minimum number of (estimated) bytes that can be saved per reported clone group. \
					Groups with less potential saving will not be reported.

					To compute the saving, we assume that the common substring will be extracted to one shared constant. \
					Therefore, it will be stored only once in the binary.
					At the clone sites, the cost decreases by the length of the clone and increases for an additional null \
					terminator and string-concatenation operators.
					""")
	public int minimumPotentialSavingsPerCloneClass = 10;

	@ConfigExposed(name = "Architecture path for intra component analysis", visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = """
					The path of a melnevo architecture in the project. If given, the analysis will report substring \
					clones only if all clones of the clone class are in the same architecture component.
					Note that the analysis expects that each file is mapped to at most one component. If a file is mapped \
					to more than one component, the analysis ignores all but the alphabetically first component.
					No findings are reported while no architecture exists at the given path, or while the architecture \
					there cannot be parsed. An uploaded architecture is committed after the first code commit, so the \
					findings of that commit appear with the upload.
					""")
	public String architecturePathForIntraComponentAnalysis = "";

	/**
	 * The finding starts disabled (EFindingEnablement.OFF), so nothing is configured for a project
	 * until it is switched on; orElseThrow makes construction fail if the check description
	 * resource cannot be loaded.
	 */
	private final FindingDescriptor substringCloneFinding = new FindingDescriptor("Substring clone",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.OFF,
			CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-string-literal-substring-clone.md").orElseThrow()
	);

	/**
	 * Insertion order is kept, so the registered items list the finding first and then the options
	 * in the order the constructor adds them.
	 */
	private final Set<ConfigurationItemBase> substringCloneFindingConfigItems = new LinkedHashSet<>(List.of(substringCloneFinding));

	public BinarySizeAnalysisConfiguration() {
		autoExpose();
		// These strings must match the public field names exactly, because options are looked up
		// by field name; renaming a field without updating this list breaks the lookup.
		List<String> optionFields = List.of("minimumSubstringCloneLength", "minimumPotentialSavingsPerCloneClass",
				"architecturePathForIntraComponentAnalysis");
		for (String field : optionFields) {
			substringCloneFindingConfigItems.add(getOptionForField(field));
			// Links each option to the finding descriptor without code-scope support, so the
			// option value holds for the whole project rather than per path.
			linkFindingDescriptorOptionsWithoutCodeScopeSupport(substringCloneFinding, field);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configTemplate, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// While the feature toggle is off, nothing is registered, which hides the whole quality
		// indicator.
		if (!EFeatureToggle.ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS.isEnabled()) {
			return;
		}
		// The configuration itself is registered regardless of language; only the finding's items
		// depend on the language check below.
		configTemplate.registerConfiguration(this);

		// With defaults, a project whose languages share none with SUPPORTED_LANGUAGES gets the
		// configuration but no "Binary Size" items under "Efficiency".
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		configTemplate.registerConfigurationItems("Binary Size", "Efficiency", substringCloneFindingConfigItems);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException {
		// Both conditions must hold: the toggle guards the experimental feature, and an inactive
		// finding needs neither schema entry, index nor trigger.
		if (!EFeatureToggle.ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS.isEnabled()
				|| !substringCloneFinding.isActive()) {
			return;
		}

		projectCreationProxy.addFindingsSchemaEntry("Efficiency", substringCloneFinding.getName(), substringCloneFinding);

		// The index is created before the trigger that calculates the clones.
		projectCreationProxy.createProjectIndex(StringLiteralSubstringCloneIndex.class);

		projectCreationProxy.createTrigger(configureTrigger());
	}

	/**
	 * Configures the analysis trigger which calculates the substring clones.
	 */
	private TriggerBuilder<CommonSubstringsAnalysisStep> configureTrigger() {
		// PARALLEL concurrency lets this change processor run alongside other triggers.
		TriggerBuilder<CommonSubstringsAnalysisStep> trigger = TriggerBuilder
				.ofChangeProcessor(CommonSubstringsAnalysisStep.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);

		// The parameter values are read from the fields when the trigger is built, so with
		// defaults the step receives a length of 8 and savings of 10.
		trigger.setTriggerParameter("minimum-substring-clone-length",
				ITriggerParameter.of(minimumSubstringCloneLength));
		trigger.setTriggerParameter("minimum-potential-savings",
				ITriggerParameter.of(minimumPotentialSavingsPerCloneClass));
		// The default empty path is passed through unchanged; the step receives it like any other
		// path value.
		trigger.setTriggerParameter("architecture-path-for-intra-component-analysis",
				ITriggerParameter.of(architecturePathForIntraComponentAnalysis));
		return trigger;
	}
}
