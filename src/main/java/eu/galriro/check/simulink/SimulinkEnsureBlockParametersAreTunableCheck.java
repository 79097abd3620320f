/*
 * Flags parameters of selected Simulink block types whose value is an expression rather than a
 * plain value. A static map lists, for each block type string, the parameter names to inspect.
 * execute walks every block, looks up its type in that map and tokenizes each listed parameter
 * value with the MATLAB scanner. A value is reported when, after trailing EOL tokens are dropped,
 * it has more than one token and at least one of them is an identifier. One finding is raised per
 * offending parameter, each carrying the same recommended action.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks a list of blocks, if their set of relevant parameters is always unset,
 * a single MATLAB code variable/constant, or the empty vector [].
 */
@Check(name = "Ensure block parameters are tunable", description = "Implements MAAB db_0110.\n\n"
		+ "Parameters of certain blocks must be entered plain (without any expression, data-type conversion, or selection of rows/columns). \n\n"
		+ "The checked blocks are:\n" + "* Backlash\n" + "* Bias\n" + "* Combinatorial Logic\n" + "* Constant\n"
		+ "* Dead Zone\n" + "* Derivative\n" + "* Discrete-Time Integrator\n" + "* Gain\n" + "* Hit Crossing\n"
		+ "* Initial Condition (IC)* Integrator\n" + "* n-D Lookup Table\n" + "* Magnitude-Angle to Complex\n"
		+ "* Memory\n" + "* Permute Dimensions\n" + "* Quantizer\n" + "* Rate Limiter\n" + "* Rate Transition\n"
		+ "* Real-Imag to Complex\n" + "* Relay\n" + "* Saturation\n" + "* Sine\n" + "* State-Space\n" + "* Switch\n"
		+ "* Transport Delay\n" + "* Unit Delay\n"
		+ "* Variable Transport Delay" 
		+ "For further description (copyrighted), please visit the [MAAB website](https://de.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/db_0110tunableparametersinbasicblocks.html).", 
		languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0110)
public class SimulinkEnsureBlockParametersAreTunableCheck extends CheckImplementationBase {

	/**
	 * Finding text for moving calculation out of a parameter expression for
	 * MATLAB
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Move the calculation outside the block. For example, perform it in a series of Simulink blocks or "
					+ "precompute it as a new variable.");

	/**
	 * Values: List of tunable parameters that must be blocked per target block
	 * for the models. Use the SimulinkBlock parameter names even though the UI
	 * names might differ!
	 */
	private final static Map<String, List<String>> RELEVANT_PARAMETERS_PER_TARGET_BLOCK = new HashMap<String, List<String>>();
	static {
		// Keys must equal the string returned by block.getType() exactly; a block type absent from
		// this map is never inspected. Only the listed parameter names are read from a matching
		// block.
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Relay",
				Arrays.asList("OnSwitchValue", "OffOutputValue", "OnOutputValue", "OffSwitchValue"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("StateSpace",
				Arrays.asList("A", "B", "C", "D", "InitialCondition", "AbsoluteTolerance"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Memory", Arrays.asList("InitialCondition", "StateName"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Constant", Arrays.asList("Value"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Bias", Arrays.asList("Bias"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("HitCross", Arrays.asList("HitCrossingOffset"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("InitialCondition", Arrays.asList("Value"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Reference", Arrays.asList("OutputWordLength", "NumDataPoints"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("TransportDelay",
				Arrays.asList("InitialOutput", "PadeOrder", "DelayTime", "BufferSize"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Quantizer", Arrays.asList("QuantizationInterval"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Integrator", Arrays.asList("InitialCondition", "AbsoluteTolerance"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("RateLimiter",
				Arrays.asList("InitialCondition", "FallingSlewLimit", "RisingSlewLimit"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Saturate", Arrays.asList("UpperLimit", "LowerLimit"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("UnitDelay", Arrays.asList("InitialCondition", "SampleTime"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("RealImagToComplex", Arrays.asList("ConstantPart"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Backlash", Arrays.asList("BacklashWidth"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("PermuteDimensions", Arrays.asList("Order"));
		// The keys are block type strings, so this entry applies only to blocks whose type is
		// exactly Lookup_n-D.
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Lookup_n-D", Arrays.asList("BreakpointsForDimension1",
				"BreakpointsForDimension2", "BreakpointsForDimension3", "Table"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Switch", Arrays.asList("Threshold"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("DiscreteIntegrator", Arrays.asList("InitialCondition",
				"LowerSaturationLimit", "gainval", "UpperSaturationLimit", "SampleTime"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Derivative", Arrays.asList("CoefficientInTFapproximation"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("DeadZone", Arrays.asList("UpperValue", "LowerValue"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Gain", Arrays.asList("Gain"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("CombinatorialLogic", Arrays.asList("TruthTable"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("RateTransition", Arrays.asList("InitialCondition", "OutPortSampleTime"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("VariableTransportDelay", Arrays.asList("InitialOutput", "PadeOrder",
				"MaximumPoints", "AbsoluteTolerance", "MaximumDelay"));
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		SimulinkModel model = context.getSimulinkModel();

		// All blocks in the model are visited, and the map lookup alone decides which are
		// relevant.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Skipping here keeps the get call in the next loop from returning null for block
			// types that are not in the map.
			if (!RELEVANT_PARAMETERS_PER_TARGET_BLOCK.containsKey(block.getType())) {
				continue;
			}

			for (String relevantParameterName : RELEVANT_PARAMETERS_PER_TARGET_BLOCK.get(block.getType())) {

				// A parameter the block does not set returns null and is skipped, so unset
				// parameters never produce a finding.
				String parameterValue = block.getParameter(relevantParameterName);
				if (parameterValue == null) {
					continue;
				}

				// The value is tokenized as MATLAB, so the rule judges the value's token structure
				// rather than its raw text.
				List<IToken> tokens = ScannerUtils.getTokens(parameterValue, ELanguage.MATLAB);
				// Dropping trailing EOL tokens keeps a plain name followed by a line end at one
				// token, so it is not counted as an expression.
				tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.EOL);

				// A single token always passes, whether it is a name or a literal. Several tokens
				// pass only when none is an identifier. For example, K is one token and passes,
				// while 2*K gives 2, *, K: three tokens including an identifier, so it is
				// reported. Likewise K(1) gives K, (, 1, ) and is reported.
				if (tokens.size() > 1 && TokenStreamUtils.contains(tokens, ETokenType.IDENTIFIER)) {
					// The finding names the parameter in source-code formatting and attaches the
					// shared recommended action; a block with several offending parameters gets
					// one finding for each.
					context.createFindingForSimulinkBlock("Block parameter "
							+ MarkupUtils.formatAsSourceCode(relevantParameterName) + " must be tunable", block,
							RECOMMENDED_ACTION);
				}
			}
		}
	}
}
