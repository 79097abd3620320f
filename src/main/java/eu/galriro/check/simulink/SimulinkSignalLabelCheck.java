/*
 * Visits every block depth-first and, for each line it contains, reports "Unlabeled Signal" if the
 * line shows no label yet is connected at both ends. A line is reported when its source block type
 * is in SRC_TYPES; when the source type is in SRC_TYPES_PREVIEW and content preview is off or
 * unset; or when its destination type is in DST_TYPES. The source test runs first and skips the
 * destination test, so each line gets at most one finding.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.ESimulinkBlockType;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkLineLayoutUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implementation for MAAB na_0008. */
@Check(name = "Display of labels on signals", description = "Implements MAAB na_0008.\n\nA signal should be labeled if it is coming from one of the following blocks: \n"
		+ "- `Inport`, `From`, `Subsystem`, `Bus Selector`, `Demux`, `Data Store Read` or `Constant`\n\n"
		+ "or if it is going to one of the following:\n" + "- `Outport`, `Goto`, `Data Store Write`, `Bus Creator`, `Mux`, `Subsystem`, `Chart`\n\n"
		+ "For more information see the [MAAB website]"
		+ "(https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/na_0008displayoflabelsonsignals.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.NA_0008)
public class SimulinkSignalLabelCheck extends CheckImplementationBase {

	/**
	 * Source types whose outgoing lines must always be labeled.
	 */
	private static final EnumSet<ESimulinkBlockType> SRC_TYPES = EnumSet.of(ESimulinkBlockType.INPORT,
			ESimulinkBlockType.FROM, ESimulinkBlockType.DEMUX, ESimulinkBlockType.SELECTOR);

	/**
	 * Source types whose outgoing lines must be labeled only when the block's
	 * ContentPreviewEnabled parameter is absent or "off".
	 */
	private static final Set<ESimulinkBlockType> SRC_TYPES_PREVIEW = EnumSet.of(ESimulinkBlockType.SUB_SYSTEM,
			ESimulinkBlockType.BUS_SELECTOR, ESimulinkBlockType.DATA_STORE_READ, ESimulinkBlockType.CONSTANT);

	/**
	 * SUB_SYSTEM is also listed here, so an unlabeled line into a subsystem is reported whatever
	 * the preview setting of its source.
	 */
	private static final Set<ESimulinkBlockType> DST_TYPES = EnumSet.of(ESimulinkBlockType.OUTPORT,
			ESimulinkBlockType.GOTO, ESimulinkBlockType.DATA_STORE_WRITE, ESimulinkBlockType.BUS_CREATOR,
			ESimulinkBlockType.MUX, ESimulinkBlockType.SUB_SYSTEM);

	private static final String FINDING_MESSAGE = "Unlabeled Signal";

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (SimulinkLine line : block.getContainedLines()) {
				// A line that already shows a label, whether entered or propagated, never produces
				// a finding; nor does an unconnected line, which the unconnected-line check reports.
				if (SimulinkLineLayoutUtils.determineLineLabelText(line) != null || line.getSrcPort() == null
						|| line.getDstPort() == null) {
					continue;
				}

				// Both ports are known to be non-null here because of the guard above.
				SimulinkBlock srcBlock = line.getSrcPort().getBlock();
				ESimulinkBlockType srcType = SimulinkUtils.determineBlockType(srcBlock);
				String parameter = srcBlock.getParameter("ContentPreviewEnabled");
				// A missing parameter counts as disabled; any value other than "off", such as
				// "on", counts as enabled.
				boolean contentPreviewDisabled = parameter == null || parameter.equals("off");
				// Example: a Constant with preview "on" feeding an Outport fails this source test,
				// but the Outport destination below still reports it.
				if (SRC_TYPES.contains(srcType)
						|| (SRC_TYPES_PREVIEW.contains(srcType) && contentPreviewDisabled)) {
					context.createFindingForSimulinkLine(FINDING_MESSAGE, line, null);
					// Skipping the destination test keeps a line that matches on both ends from
					// being reported twice.
					continue;
				}

				ESimulinkBlockType dsType = SimulinkUtils.determineBlockType(line.getDstPort().getBlock());
				if (DST_TYPES.contains(dsType)) {
					context.createFindingForSimulinkLine(FINDING_MESSAGE, line, null);
				}
			}
		}
	}

}
