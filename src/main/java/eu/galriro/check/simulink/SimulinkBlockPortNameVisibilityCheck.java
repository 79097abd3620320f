/*
 * Enforces one port-label visibility across the SubSystem and Reference blocks of a Simulink
 * model. execute filters the depth-first block list to those two types and passes each block to
 * checkPortNameVisibility. That method compares the block's ShowPortLabels value with the
 * configured option. Library blocks must instead show their labels, whatever the option says.
 */
package eu.galriro.check.simulink;

import com.google.common.collect.ImmutableSet;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements na_0005.
 */
@Check(name = "Port block name visibility", description = "Implements MAAB na_0005.\n\n"
		+ "Either all block port names must be visible or all block port names must be hidden. "
		+ "Exception: Block port names of library subsystems must always be visible.", 
		languages = { ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.NA_0005)
public class SimulinkBlockPortNameVisibilityCheck extends CheckImplementationBase {

	// The configured policy, visible by default; it affects only non-library blocks.
	@CheckOption(name = "Blocks must have visible port names", description = "If true, all block port "
			+ "names must be visible. Otherwise, all block port names must be hidden, except port names "
			+ "of library subsystem blocks.")
	private boolean portNamesMustBeVisible = true;

	// ShowPortLabels values that count as visible; any other value, including null, counts as
	// hidden.
	private static final Set<String> PARAMETERS_FOR_VISIBLE_PORT_NAMES = ImmutableSet.of("FromPortIcon",
			"FromPortBlockName", "on");
	private static final Set<String> TYPES_WITH_PORT_LABELS = ImmutableSet.of("SubSystem", "Reference");

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		SimulinkUtils.listBlocksDepthFirst(model).stream()
				.filter(block -> TYPES_WITH_PORT_LABELS.contains(block.getType()))
				.forEach(block -> checkPortNameVisibility(block));
	}

	private void checkPortNameVisibility(SimulinkBlock block) {
		// Library blocks are tested first, so the option never produces a hidden-labels finding
		// for them.
		if (SimulinkUtils.isLibrary(block)) {
			if (!portNamesAreVisible(block)) {
				context.createFindingForSimulinkBlock("Library subsystem blocks must have visible port names.", block,
						null);
			}
		} else if (portNamesMustBeVisible != portNamesAreVisible(block)) {
			// A finding is created whenever actual visibility differs from the option; for
			// example, with the option true and a ShowPortLabels value outside the visible set,
			// the message is "Blocks must have visible port names."
			context.createFindingForSimulinkBlock("Blocks must have " + getChosenVisibility() + " port names.", block,
					null);
		}

	}

	private static boolean portNamesAreVisible(SimulinkBlock block) {
		// May be null when the parameter is absent, which contains() treats as not visible.
		String  portNameVisibility = block.getParameter("ShowPortLabels");
		return PARAMETERS_FOR_VISIBLE_PORT_NAMES.contains(portNameVisibility);
	}

	private String getChosenVisibility() {
		if (portNamesMustBeVisible) {
			return "visible";
		} else {
			return "hidden";
		}
	}

}
