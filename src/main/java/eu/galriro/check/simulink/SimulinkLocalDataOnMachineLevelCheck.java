/*
 * Flags data objects declared directly on the model's Stateflow machine whose scope marks them as
 * local data. execute fetches the machine from the model and returns without findings when the
 * model has none. Otherwise it reads the declared "scope" parameter of each machine data object.
 * It creates a finding against the whole model for every match, attaching the shared
 * recommended-action property.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

@Check(
		name = "Local data of Stateflow blocks on machine level",
		languages = ELanguage.SIMULINK,
		description = "Implements MAAB db_0125.\n\n" +
				"While constants and parameters of Stateflow blocks can exist on the machine level, " +
				"local data should be defined on the chart level or below.\n\n" +
				"For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/" +
				"db_0125scopeofinternalsignalsandlocalauxiliaryvariables.html)",
		parameters = { }
)
@RulesetMaab2019b(EMaab2019bRule.DB_0125)
public class SimulinkLocalDataOnMachineLevelCheck extends CheckImplementationBase {
	// Exact, case-sensitive value compared against each data object's declared scope parameter.
	private static final String LOCAL_DATA_PARAMETER_VALUE = "LOCAL_DATA";

	// Static and shared by every finding this check creates, since nothing here adds properties to
	// it.
	private static final FindingPropertyList RECOMMENDED_ACTION
			= FindingPropertyList.singleton("Recommended Action",
			"Define local data at a lower level such as the chart level.");

	@Override
	public void execute() throws CheckException {
		SimulinkModel currentModel = context.getSimulinkModel();
		StateflowMachine machine = currentModel.getStateflowMachine();
		// Models without Stateflow content have no machine, so there is no data to inspect.
		if (machine == null) {
			return;
		}
		UnmodifiableSet<StateflowData> dataObjects = machine.getData();
		for (StateflowData dataObject : dataObjects) {
			// Data with local scope has the "scope" parameter value "LOCAL_DATA".
			String scope = dataObject.getDeclaredParameter("scope");
			// Calling equals on the constant means a data object with no declared scope (null) is
			// simply not reported instead of throwing.
			if (LOCAL_DATA_PARAMETER_VALUE.equals(scope)) {
				// The finding is attached to the model rather than a block, and one finding is
				// created per offending data object, so two local data objects give two findings.
				context.createFindingForSimulinkBlock("The data object " + MarkupUtils.formatAsSourceCode(dataObject.getName()) +
						" should not exist at the machine level because it has a local scope", currentModel, RECOMMENDED_ACTION);
			}
		}
	}
}
