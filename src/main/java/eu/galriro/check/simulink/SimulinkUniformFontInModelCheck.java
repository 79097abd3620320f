/*
 * Reports a model whose blocks and lines use more than one value for font name, angle, size or
 * weight. execute gathers the distinct values of these four parameters into four sets. It reads
 * them from all blocks depth-first and from all lines recursively. If any set stays empty, the
 * model is skipped with a logged warning. Otherwise, if any set holds more than one value, a
 * single model-level finding lists the sorted values of every property.
 */
package eu.galriro.check.simulink;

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

/** Implements MAAB db_0043. */
@Check(name = "Use only one font in a Simulink model", description = "Implements MAAB db_0043.\n\n"
		+ "Each simulink model must use only one font style (and only one font size). "
		+ "Free text annotations within a model are excluded from this requirement. \n\n"
		+ "If a model uses more than one font, we report the different settings "
		+ "in the right sidebar in the finding view.\n\n"
		+ "For further description (copyrighted), please visit the [MAAB website]"
		+ "(https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/db_0043simulinkfontandfontsize.html)."
, languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0043)
public class SimulinkUniformFontInModelCheck extends CheckImplementationBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Executes the check */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// Sets keep only distinct values, so repeated use of one font counts once. Elements
		// without a given parameter add nothing.
		Set<String> fontNames = new HashSet<>();
		Set<String> fontAngles = new HashSet<>();
		Set<String> fontSizes = new HashSet<>();
		Set<String> fontWeights = new HashSet<>();

		// collect font properties of blocks and lines
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			extractFontProperties(block, fontNames, fontAngles, fontSizes, fontWeights);
		}
		// Lines are collected in a separate pass, because the block walk reads parameters of
		// blocks only.
		for (SimulinkLine line : model.getContainedLinesRecursively()) {
			extractFontProperties(line, fontNames, fontAngles, fontSizes, fontWeights);
		}

		// Passing this validation guarantees that every set holds at least one value. The size
		// test below depends on that.
		if (!validateExtractedFontProperties(fontNames, fontAngles, fontSizes,
				fontWeights)) {
			return;
		}

		// With each of the four sets non-empty, a sum above 4 means at least one set has two or
		// more values. For example, sizes {"10","12"} with one value in each other set gives
		// 1+1+2+1 = 5 > 4, so a finding is made.
		if (fontNames.size() + fontAngles.size() + fontSizes.size()
				+ fontWeights.size() > 4) {
			// The model does not use only one (font,angle,size,weight) tuple -> non-compliant with MAAB
			String findingMessage = "Model uses more than one font";

			// All four properties are listed, including those with a single value, so the finding
			// shows the complete font usage.
			FindingPropertyList properties = new FindingPropertyList();
			properties.addProperty("Font names", joinSourceNames(fontNames));
			properties.addProperty("Font angles", joinSourceNames(fontAngles));
			properties.addProperty("Font sizes", joinSourceNames(fontSizes));
			properties.addProperty("Font weights", joinSourceNames(fontWeights));
			// The finding is for the model as a whole, not for the individual blocks or lines
			// using the deviating font.
			context.createFindingForElement(findingMessage, properties);
		}
	}

	/** Prepares a collection of source code for display as property values */
	private static String joinSourceNames(Set<String> names) {
		// Sorting gives a stable order, since HashSet iteration order is unspecified. Values are
		// joined with a bare comma, so {"12","10"} comes out as the formatted "10" then "12".
		return names.stream().sorted().map(MarkupUtils::formatAsSourceCode)
				.collect(Collectors.joining(","));
	}

	/** Validates that at least one value was extracted for each of the four font properties */
	private boolean validateExtractedFontProperties(Set<String> fontNames,
			Set<String> fontAngles, Set<String> fontSizes, Set<String> fontWeights) {

		// The sets are tested in a fixed order and the method returns at the first empty one, so
		// at most one warning is logged per model.
		if (fontNames.isEmpty()) {
			LOGGER.warn("Could not extract font names from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		}

		if (fontAngles.isEmpty()) {
			LOGGER.warn("Could not extract font angles from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		}

		if (fontSizes.isEmpty()) {
			LOGGER.warn("Could not extract font sizes from model " + context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		}

		if (fontWeights.isEmpty()) {
			LOGGER.warn("Could not extract font weights from model "
					+ context.getUniformPath()
					+ ". Skipping uniform-font check for this model.");
			return false;
		}

		return true;
	}

	/** Collects the element's font properties into the given collections */
	private static void extractFontProperties(ParameterizedElement element,
			Set<String> fontNames, Set<String> fontAngles, Set<String> fontSizes,
			Set<String> fontWeights) {
		// getParameter can return null, and Optional drops it. An element without a FontName
		// therefore never counts as an extra font. Blocks and lines both pass through here as
		// ParameterizedElement.
		Optional.ofNullable(element.getParameter("FontName")).ifPresent(fontNames::add);
		Optional.ofNullable(element.getParameter("FontAngle")).ifPresent(fontAngles::add);
		Optional.ofNullable(element.getParameter("FontSize")).ifPresent(fontSizes::add);
		Optional.ofNullable(element.getParameter("FontWeight")).ifPresent(fontWeights::add);
	}
}
