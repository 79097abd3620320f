package eu.galriro.check.simulink.stateflow_data_typing;

import java.util.stream.Stream;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * Looks up the data type of a variable used in the actions of a Stateflow state or transition: the parameter
 * <code>dataType</code> of the data object of that name in the chart (else in its machine). An input or output
 * whose type is inherited from Simulink (<code>Inherit: Same as Simulink</code>) gets the type resolved for the
 * signal at the chart block's port, found through the port block of the data's name, if there is one.
 */
public class StateflowVariableTypeExtractor {

	/** The data type of data that inherits its type from Simulink. */
	private static final String INHERITED_FROM_SIMULINK = "Inherit: Same as Simulink";

	/** The data types resolved for the model's signals; may be null. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** Constructor. */
	public StateflowVariableTypeExtractor(SimulinkResolvedDataTypes resolvedDataTypes) {
		this.resolvedDataTypes = resolvedDataTypes;
	}

	/**
	 * Returns the type of the variable visible in the state; <code>Unknown</code> for data without type and null
	 * if there is no data of that name.
	 */
	public String determineType(String variableName, StateflowState state) {
		return determineType(variableName, state.getChart());
	}

	/**
	 * Returns the type of the variable visible in the transition; <code>Unknown</code> for data without type and
	 * null if there is no data of that name.
	 */
	public String determineType(String variableName, StateflowTransition transition) {
		return determineType(variableName, transition.accessChart());
	}

	/** Returns the type of the data of the given name in the chart or its machine. */
	private String determineType(String variableName, StateflowChart chart) {
		StateflowData data = Stream.concat(chart.getData().stream(), chart.getMachine().getData().stream())
				.filter(candidate -> variableName.equals(candidate.getName())).findFirst().orElse(null);
		if (data == null) {
			return null;
		}
		String dataType = data.getParameter("dataType");
		if (dataType == null) {
			return "Unknown";
		}
		if (INHERITED_FROM_SIMULINK.equals(dataType) && resolvedDataTypes != null) {
			String resolvedType = resolveSimulinkType(variableName, data.getParameter("scope"),
					chart.getStateflowBlock());
			if (resolvedType != null) {
				return resolvedType;
			}
		}
		return dataType;
	}

	/**
	 * Returns the type resolved for the input or output (by the scope) of the chart block whose port block has the
	 * given name; null if there is none.
	 */
	private String resolveSimulinkType(String name, String scope, SimulinkBlock chartBlock) {
		String portBlockType = "INPUT_DATA".equals(scope) ? "Inport" : "OUTPUT_DATA".equals(scope) ? "Outport" : null;
		if (portBlockType == null) {
			return null;
		}
		for (SimulinkBlock portBlock : chartBlock.getSubBlocks()) {
			if (portBlock.isOfType(portBlockType) && name.equals(portBlock.getName())) {
				String port = portBlock.getParameter("Port");
				port = port == null ? "1" : port;
				if (portBlockType.equals("Inport")) {
					return resolvedDataTypes.getInputDataType(chartBlock, port);
				}
				return resolvedDataTypes.getOutputDataType(chartBlock, port);
			}
		}
		return null;
	}
}
