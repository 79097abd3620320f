/*
 * Reports every line in the model, at any nesting depth, whose name is longer than 63 characters.
 * Each finding carries a recommended action that quotes the same limit.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Implementation for JMAAB jc_0245. */
@Check(name = "Length restriction for signal and bus names", description = "Implements JMAAB jc_0245.\n\nThe length of the signal and bus names should not exceed the maximum length restriction of 63 characters.\n\n"
		+ "For further description (copyrighted), please visit the [MAAB website]"
		+ "(https://www.mathworks.com/help/releases/R2019b/slcheck/ref/japan-mbd-automotive-advisory-board-checks.html#jc_0245).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JC_0245)
public class SimulinkSignalAndBusNameLengthCheck extends CheckImplementationBase {

	/**
	 * The limit is inclusive: a 63-character name passes, while a 64-character name is reported.
	 */
	private static final int MAXIMUM_LENGTH_RESTRICTION = 63;

	/**
	 * Built from the constant, so the advice always matches the limit that is tested.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Shorten the signal or the bus name so that it consists of no more than " + MAXIMUM_LENGTH_RESTRICTION + " characters.");

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// getContainedLinesRecursively also covers lines inside nested subsystems. Unnamed lines
		// (null name) are skipped before the length is read.
		for (SimulinkLine line : model.getContainedLinesRecursively()) {
			if (line.getName() != null && line.getName().length() > MAXIMUM_LENGTH_RESTRICTION)
				context.createFindingForSimulinkLine("The signal or bus name "
						+ MarkupUtils.formatAsSourceCode(line.getName()) + " exceeds the maximum length restriction of "
						+ MAXIMUM_LENGTH_RESTRICTION + " characters.", line, RECOMMENDED_ACTION);
		}
	}
}
