/*
 * Flags Simulink blocks whose types are on a fixed list of block types treated as unsuitable
 * inside controllers. execute copies the list into a set, walks every block depth-first, and for
 * Reference blocks compares the SourceType parameter instead of the block type; each hit becomes a
 * finding with no recommended action attached.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements Simulink MAAB jm_0001
 */
@Check(name = "Prohibited Simulink standard blocks inside controllers", description = "Implements MAAB jm_0001.\n\n"
		+ "*Simulink Block Data Type Support* table provides a list of blocks that support production code generation.\n\n"
		+ "Blocks that are not listed as *Code Generation Support* or that are marked with *not recommended for production code* should not be used.\n\n"
		+ "Recommended action: replace with equivalent blocks discretized in the s-domain (use the Discretizing library).\n\n"
		+ "For further description (copyrighted), please visit the "
		+ "[MAAB website](https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/jm_0001prohibitedsimulinkstandardblocksinsidecontrollers.html).",

		languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JM_0001)
public class SimulinkProhibitedStandardBlocksCheck extends CheckImplementationBase {

	/** {@link CheckOption} for {@link #prohibitedBlockTypes} */
	@CheckOption(name = "prohibited block types", description = "The block types that should not be used. "
			+ "The given types apply to the 'type' property of simulink blocks or to the 'SourceType' property (for blocks of type Reference).", multilineText = true)

	private final List<String> prohibitedBlockTypes = Arrays.asList("AlgebraicConstraint",
			"Band-Limited White Noise.",
			"Checks_Gradient",
			"Checks_Resolution",
			"Checks_SGap",
			"Checks_SMax",
			"Checks_SMin",
			"Checks_SRange",
			"Clock",
			"ComplexToMagnitudeAngle",
			"ComplexToRealImag",
			"Counter Free-Running",
			"Counter Limited",
			"Demux",
			"Derivative",
			"DescriptorStateSpace",
			"Difference",
			"DigitalClock",
			"DiscretePulseGenerator",
			"Environment Controller",
			"FirstOrderHold",
			"FromWorkspace",
			"GotoTagVisibility",
			"HitCross",
			"HitCross",
			"InitialCondition",
			"Integrator",
			"Integrator",
			"MATLABFcn",
			"MagnitudeAngleToComplex",
			"ManualSwitch",
			"ManualSwitch",
			"Outport",
			"PID 1dof",
			"PID 2dof",
			"Polyval",
			"Probe",
			"Ramp",
			"RandomNumber",
			"RealImagToComplex",
			"SecondOrderIntegrator",
			"SecondOrderIntegrator",
			"SignalEditor",
			"SignalGenerator",
			"Sin",
			"Slider Gain",
			"StateSpace",
			"Step",
			"Stop",
			"SubSystem",
			"Timed Linearization",
			"TransferFcn",
			"TransportDelay",
			"Triggered Linearization",
			"UniformRandomNumber",
			"VariableTransportDelay",
			"VariableTransportDelay",
			"WaveformGenerator",
			"ZeroPole",
			"chirp");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws CheckException {
		// Copying into a HashSet gives constant-time lookups per block and collapses repeated
		// names in the list into a single entry.
		Set<String> prohibitedBlockTypesSet = new HashSet<>(prohibitedBlockTypes);
		SimulinkModel model = context.getSimulinkModel();
		// At most one finding is produced per block, because the two branches below are exclusive.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// A Reference block is judged only by its SourceType and its own type is never looked
			// up, so a Reference whose SourceType is Clock is reported while the Reference type
			// itself plays no role.
			if (block.getType().equals("Reference")) {
				/* for links to model or subsystem templates, check SourceType instead of type */
				if (prohibitedBlockTypesSet.contains(block.getParameter("SourceType"))) {
					// The null last argument means these findings carry no recommended-action
					// properties, unlike the sink-block check, which passes RECOMMENDED_ACTION.
					context.createFindingForSimulinkBlock(
							"Don't use prohibited block type " + block.getParameter("SourceType"), block, null);
				}
			} else if (prohibitedBlockTypesSet.contains(block.getType())) {
				// Example: a block of type Integrator yields "Don't use prohibited block type
				// Integrator", while a block of type Gain is not in the list and passes.
				context.createFindingForSimulinkBlock("Don't use prohibited block type " + block.getType(), block, null);
			}
		}
	}

}
