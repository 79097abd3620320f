package eu.galriro.check.framework.core;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * What a check sees while it runs on one file: the file's analysis, the results of the global extraction phases
 * over all files, and the store for the findings it creates.
 */
public interface ICheckContext extends ITokenElementContext {

	/** {@inheritDoc} */
	@Override
	UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException;

	/** Returns the top-level shallow entities of the {@link ECodeViewOption#FILTERED} view, which checks use by default. */
	default UnmodifiableList<ShallowEntity> getAbstractSyntaxTree() throws CheckException {
		return getAbstractSyntaxTree(ECodeViewOption.FILTERED);
	}

	/** Returns the tokens of the {@link ECodeViewOption#FILTERED} view, which checks use by default. */
	default List<IToken> getTokens() {
		return getTokens(ECodeViewOption.FILTERED);
	}

	/** Returns the type resolution of the {@link ECodeViewOption#FILTERED} view. */
	default ITypeResolution getTypeResolution() throws CheckException {
		return getTypeResolution(ECodeViewOption.FILTERED);
	}

	/**
	 * Starts a finding with the given message at the given location. If the location is <code>null</code> (it
	 * could not be determined), the returned builder creates no finding.
	 */
	FindingBuilder buildFinding(String message, @Nullable ElementLocation location);

	/**
	 * Returns a lookup from a key to the values with that key that the given phase extracted from all files. The
	 * phase must need access by value.
	 */
	<V> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase);

	/** Returns the keys of all values the given phase extracted from all files. */
	List<String> listAllPhaseValues(Class<? extends IGlobalExtractionPhase<?, ?>> phase);

	/**
	 * Returns a lookup from a file's uniform path to the values that the given phase extracted from that file.
	 */
	<V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<V, ?>> phase);

	/** Creates a finding at the main location, linked to the sibling locations (in this or other files). */
	default void createFindingForSiblings(String message, CheckTextRegionLocation mainLocation,
			List<CheckTextRegionLocation> siblingLocations) {
		Function<CheckTextRegionLocation, TextRegionLocation> toLocation = location -> new TextRegionLocation(
				location.uniformPath, location.rawStartOffset, location.rawEndOffset, location.rawStartLine,
				location.rawEndLine);
		buildFinding(message, toLocation.apply(mainLocation))
				.addSiblingLocations(siblingLocations.stream().map(toLocation).toList()).createAndStore();
	}

	/** Returns the context of the file for its Simulink model or data dictionary. */
	default ITokenElementContext getSimulinkContext() {
		return this;
	}

	/** Returns the Simulink model of the file; fails if the file holds no model. */
	default SimulinkModel getSimulinkModel() throws CheckException {
		return getSimulinkModelForModelFile()
				.orElseThrow(() -> new CheckException(getUniformPath() + " holds no Simulink model"));
	}

	/** Creates a finding for the whole file with the given properties (if not <code>null</code>). */
	default void createFindingForElement(String message, @Nullable FindingPropertyList properties) {
		createFinding(message, new FindingLocationBuilder(this).forElement(), properties);
	}

	/** Creates a finding on the block with the given properties (if not <code>null</code>). */
	default void createFindingForSimulinkBlock(String message, SimulinkBlock block,
			@Nullable FindingPropertyList properties) {
		createFinding(message, new FindingLocationBuilder(this).forSimulinkBlock(block), properties);
	}

	/** Creates a finding on the line with the given properties (if not <code>null</code>). */
	default void createFindingForSimulinkLine(String message, SimulinkLine line,
			@Nullable FindingPropertyList properties) {
		createFinding(message, new FindingLocationBuilder(this).forSimulinkLine(line), properties);
	}

	/** Creates a finding on the Stateflow node with the given properties (if not <code>null</code>). */
	default void createFindingForStateflowNode(String message, StateflowNodeBase node,
			@Nullable FindingPropertyList properties) {
		createFinding(message, new FindingLocationBuilder(this).forStateflowNode(node), properties);
	}

	/** Creates a finding on the Stateflow transition with the given properties (if not <code>null</code>). */
	default void createFindingForStateflowTransition(String message, StateflowTransition transition,
			@Nullable FindingPropertyList properties) {
		createFinding(message, new FindingLocationBuilder(this).forStateflowTransition(transition), properties);
	}

	/** Creates a finding at the location with the given properties (if not <code>null</code>). */
	private void createFinding(String message, ElementLocation location, @Nullable FindingPropertyList properties) {
		FindingBuilder builder = buildFinding(message, location);
		if (properties != null) {
			builder.addFindingProperties(properties);
		}
		builder.createAndStore();
	}

	/** Returns the file's tokens as scanned, comments included. */
	default List<IToken> getUnfilteredTokens() {
		return getTokens(ECodeViewOption.UNFILTERED);
	}
}
