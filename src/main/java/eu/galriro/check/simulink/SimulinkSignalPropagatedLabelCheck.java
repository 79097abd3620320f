/*
 * Visits every block depth-first and judges each line that displays a label and has a source port.
 * Lines with a name have an entered label and go to checkEnteredLabels; lines without a name show
 * a propagated label and go to checkPropagatedLabels. Each method reports the line unless its
 * source block type, container or library status falls under an allowed case. Both methods share
 * the nonTransformativeBlocks set, which is compared exactly with the source block's getType()
 * string.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkLineLayoutUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implementation for MAAB na_0009. */
@Check(name = "Entry versus propagation of signal labels", description = "Implements MAAB na_0009.\n\nSignal labels are either entered directly or propagated from its source."
		+ " There are recommendations for when it is best to use one or the other: Signal labels should be ...\n"
		+ "- entered when coming from `Inports` on the root or library level and propagated when coming from subsystems\n"
		+ "- entered when coming from non-transformative blocks and propagated otherwise\n"
		+ "- propagated when coming from a Subsystem or Stateflow blocks\n\n"
		+ "For more information see the [MAAB website]"
		+ "(https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/na_0009entryversuspropagationofsignallabels.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.NA_0009)
public class SimulinkSignalPropagatedLabelCheck extends CheckImplementationBase {

	@CheckOption(name = "Non-transformative block types", description = "Blocks which do not transform a signal", multilineText = true)
	private Set<String> nonTransformativeBlocks = Stream.of("EnablePort", "From", "FunctionCallSplit", "Goto",
			"SignalSpecification", "SubSystem", "TriggerPort").collect(Collectors.toSet());

	private static final String FINDING_MESSAGE_ENTERED_LABEL = "Signal label entered instead of being propagated";

	private static final String FINDING_MESSAGE_PROPAGATED_LABEL = "Signal label propagated instead of being entered";

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {

			for (SimulinkLine line : block.getContainedLines()) {
				// Only lines that display a label are examined. A non-null name means the label
				// was entered; otherwise it counts as propagated. Lines without a source have no
				// source block to judge by.
				if (SimulinkLineLayoutUtils.determineLineLabelText(line) == null || line.getSrcPort() == null) {
					continue;
				}

				// A line reaching this point always displays label text, so a null name here means
				// that text was propagated.
				if (line.getName() != null) {
					checkEnteredLabels(line);
				} else {
					checkPropagatedLabels(line);
				}
			}
		}
	}

	/** Reports entered signal labels inside of blocks that should be propagated. */
	private void checkEnteredLabels(SimulinkLine line) {
		// The line's container decides whether it is at root level (no parent) or inside a
		// library, the latter meaning it has a LibraryType parameter.
		String srcType = line.getSrcPort().getBlock().getType();
		boolean isLibrary = line.getContainer().getParameter("LibraryType") != null;
		boolean isInRoot = line.getContainer().getParent() == null;

		// True when the source type is in the configured set; such sources may have entered
		// labels.
		boolean isTransformative = nonTransformativeBlocks.contains(srcType);
		boolean isRootOrLibraryInport = srcType.equals("Inport") && (isInRoot || isLibrary);

		// Example: an entered label on a line from a Gain block, or from an Inport of a nested
		// non-library subsystem, passes neither test and is reported.
		if (isTransformative || isRootOrLibraryInport) {
			return;
		}

		context.createFindingForSimulinkLine(FINDING_MESSAGE_ENTERED_LABEL, line, null);
	}

	/** Reports propagated signal labels inside of blocks that should be entered. */
	private void checkPropagatedLabels(SimulinkLine line) {
		String srcType = line.getSrcPort().getBlock().getType();
		// Unlike checkEnteredLabels, library status is taken from the source block itself rather
		// than from the line's container.
		boolean isNotInRoot = line.getContainer().getParent() != null;
		boolean srcIsNotLibrary = !SimulinkUtils.isLibrary(line.getSrcPort().getBlock());

		boolean isNonTransformative = nonTransformativeBlocks.contains(srcType);
		// This only has an effect when the configured set no longer contains "SubSystem".
		boolean isNonLibrarySubSystem = srcType.equals("SubSystem") && srcIsNotLibrary;
		boolean isSubSystemInport = srcType.equals("Inport") && isNotInRoot;

		// Example: a propagated label on a line from a root-level Inport, or from a Gain block, is
		// reported.
		if (isNonTransformative || isNonLibrarySubSystem || isSubSystemInport) {
			return;
		}

		context.createFindingForSimulinkLine(FINDING_MESSAGE_PROPAGATED_LABEL, line, null);
	}

}
