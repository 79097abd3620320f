/*
 * Flags a Simulink model whose blocks and lines use more than one value for any of four font
 * parameters: name, angle, size and weight. Each listed block and each recursively contained line
 * adds its non-null values to one set per parameter, so duplicates collapse. Once every element
 * has been gathered, the sets are checked for emptiness. If all four hold values, their sizes
 * decide whether a single model-level finding is raised that lists the distinct values.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implementation of the MAAB rule <a href=
 * "https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/db_0043simulinkfontandfontsize.html">db_0043</a>.
 */
@Check(id = "cqse.jmaab.db_0043", description = """
		Implements MAAB db_0043.

		Each simulink model must use only one font style (and only one font size). Free text annotations within a model are excluded from this requirement.\s
		
		If a model uses more than one font, we report the different settings in the right sidebar in the finding view.

		For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/db_0043simulinkfontandfontsize.html).""", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0043)
public class SimulinkUniformFontInModelCheck extends CheckImplementationBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Values are compared as exact strings, so 10 and 10.0 count as two different sizes.
		Set<String> fontNames = new HashSet<>();
		Set<String> fontAngles = new HashSet<>();
		Set<String> fontSizes = new HashSet<>();
		Set<String> fontWeights = new HashSet<>();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			extractFontProperties(block, fontNames, fontAngles, fontSizes, fontWeights);
		}
		for (SimulinkLine line : model.getContainedLinesRecursively()) {
			extractFontProperties(line, fontNames, fontAngles, fontSizes, fontWeights);
		}
		// If some parameter was never set on any block or line, the size test below would mean
		// nothing, so the check stops without a finding.
		if (!validateExtractedFontProperties(fontNames, fontAngles, fontSizes, fontWeights)) {
			return;
		}

		// After validation every set holds at least one value, so the sum exceeds 4 exactly when
		// some parameter has two or more values; for example, two names and one value each for
		// angle, size and weight gives 2+1+1+1 = 5, which triggers the finding.
		if (fontNames.size() + fontAngles.size() + fontSizes.size() + fontWeights.size() > 4) {
			String findingMessage = "Model uses more than one font";
			FindingPropertyList properties = new FindingPropertyList();
			properties.addProperty("Font names", joinSourceNames(fontNames));
			properties.addProperty("Font angles", joinSourceNames(fontAngles));
			properties.addProperty("Font sizes", joinSourceNames(fontSizes));
			properties.addProperty("Font weights", joinSourceNames(fontWeights));
			// A single finding covers the whole model and shows all four value lists, including
			// parameters that are uniform.
			context.createFindingForElement(findingMessage, properties);
		}
	}

	/**
	 * Joins the given Strings into one String representing a source code
	 * sequence.
	 */
	private static String joinSourceNames(Set<String> names) {
		// Sorting gives a stable order that does not depend on HashSet iteration; it is string
		// order, so sizes 9 and 12 come out as 12 then 9.
		return names.stream().sorted().map(MarkupUtils::formatAsSourceCode).collect(Collectors.joining(","));
	}

	/**
	 * Displays a warning if one of the given objects is empty and therefore
	 * no check is necessary.
	 * @return true if check has to be executed.
	 */
	private boolean validateExtractedFontProperties(Set<String> fontNames, Set<String> fontAngles,
			Set<String> fontSizes, Set<String> fontWeights) {
		// The sets are tested in a fixed order and only the first empty one is logged, even when
		// several are empty, as in a model with no blocks or lines.
		if (fontNames.isEmpty()) {
			LOGGER.warn("Could not extract font names from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		} else if (fontAngles.isEmpty()) {
			LOGGER.warn("Could not extract font angles from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		} else if (fontSizes.isEmpty()) {
			LOGGER.warn("Could not extract font sizes from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		} else if (fontWeights.isEmpty()) {
			LOGGER.warn("Could not extract font weights from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		}
		return true;
	}

	/**
	 * Adds the font related properties to the given sets if not null.
	 */
	private static void extractFontProperties(ParameterizedElement element, Set<String> fontNames,
			Set<String> fontAngles, Set<String> fontSizes, Set<String> fontWeights) {
		// A null parameter means the element does not set that attribute, so it adds no value and
		// cannot cause a difference.
		Optional.ofNullable(element.getParameter("FontName")).ifPresent(fontNames::add);
		Optional.ofNullable(element.getParameter("FontAngle")).ifPresent(fontAngles::add);
		Optional.ofNullable(element.getParameter("FontSize")).ifPresent(fontSizes::add);
		Optional.ofNullable(element.getParameter("FontWeight")).ifPresent(fontWeights::add);
	}

}
