package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/**
 * Extracts the MATLAB code of MATLAB Function blocks and MATLAB function nodes of Stateflow charts: the state that
 * holds the script (parameter <code>eml.script</code>) and the bodies of the script's functions as tokens.
 */
public final class MatlabFunctionBlockCodeExtractionUtils {

	/** The parameter of a state that holds its MATLAB script. */
	private static final String SCRIPT_PARAMETER = "eml.script";

	/** Hidden constructor. */
	private MatlabFunctionBlockCodeExtractionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the state of the block's chart that holds the block's MATLAB script; empty if there is none. */
	public static Optional<StateflowState> extractStateflowStateFromMatlabFunctionBlock(SimulinkBlock block) {
		if (!(block instanceof StateflowBlock stateflowBlock) || stateflowBlock.getChart() == null) {
			return Optional.empty();
		}
		for (StateflowNodeBase node : stateflowBlock.getChart().getNodes()) {
			if (node instanceof StateflowState state && state.getParameter(SCRIPT_PARAMETER) != null) {
				return Optional.of(state);
			}
		}
		return Optional.empty();
	}

	/** Returns the bodies of the functions of the block's MATLAB script; none if it has no script. */
	public static List<List<IToken>> extractMethodBodiesFromMatlabFunctionBlock(SimulinkBlock block) {
		return extractStateflowStateFromMatlabFunctionBlock(block)
				.map(MatlabFunctionBlockCodeExtractionUtils::extractMethodBodiesFromEmlScriptParameter)
				.orElse(Collections.emptyList());
	}

	/**
	 * Returns the bodies of the functions of the state's MATLAB script (without comments): the tokens after each
	 * function's header up to its <code>end</code>, in script order. None if the script cannot be parsed.
	 */
	public static List<List<IToken>> extractMethodBodiesFromEmlScriptParameter(StateflowState state) {
		String script = state.getParameter(SCRIPT_PARAMETER);
		if (script == null) {
			return Collections.emptyList();
		}
		List<IToken> tokens = ScannerUtils
				.getTokens(script, ELanguage.MATLAB, state.getMachine().getModel().getUniformPath()).stream()
				.filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
		List<ShallowEntity> entities;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.MATLAB).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			return Collections.emptyList();
		}
		List<List<IToken>> bodies = new ArrayList<>();
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			List<IToken> methodTokens = method.includedTokens();
			bodies.add(methodTokens.subList(method.ownStartTokens().size(),
					methodTokens.size() - method.ownEndTokens().size()));
		}
		return bodies;
	}
}
