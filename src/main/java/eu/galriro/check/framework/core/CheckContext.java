/*
 * Gives one check, while it runs on one file, that file's analysis, the results of the global
 * extraction phases and a place to put its findings. Nearly every query is passed straight to the
 * TokenElementContext in file, read at call time, so after setFile all later queries see the new
 * file. Phase lookups go to the shared GlobalPhaseResults instead. Findings arrive through the
 * FindingBuilders that buildFinding hands out, and each one adds to the single list that
 * getFindings returns.
 */
package eu.galriro.check.framework.core;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.GlobalPhaseResults;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** The context of one check running on one file: collects the check's findings. */
public class CheckContext implements ICheckContext {

	/** The file. */
	private TokenElementContext file;

	/** The results of the global extraction phases. */
	private final GlobalPhaseResults phaseResults;

	/** The findings created so far. */
	private final List<DetachedFinding> findings = new ArrayList<>();

	/** Constructor. */
	public CheckContext(TokenElementContext file, GlobalPhaseResults phaseResults) {
		this.file = file;
		this.phaseResults = phaseResults;
	}

	/** Replaces the file, for a context that is created before its file is known (the check-test context). */
	protected void setFile(TokenElementContext file) {
		// Findings already gathered are kept, so any created before the switch stay in the list
		// alongside those for the new file.
		this.file = file;
	}

	/** Returns the findings created so far. */
	public List<DetachedFinding> getFindings() {
		// Returns the live list itself, not a copy, so a caller holding it also sees findings that
		// are stored later.
		return findings;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return file.getLanguage();
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return file.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public List<IFileMetadata> getFileMetadata() {
		return file.getFileMetadata();
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent(ETextViewOption view) {
		return file.getTextContent(view);
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> getTokens(ECodeViewOption view) {
		return file.getTokens(view);
	}

	/** {@inheritDoc} */
	@Override
	public ShallowEntity getRootEntity(ECodeViewOption view) throws CheckException {
		return file.getRootEntity(view);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException {
		return file.getAbstractSyntaxTree(view);
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException {
		return file.getTypeResolution(view);
	}

	/** {@inheritDoc} */
	@Override
	public FindingBuilder buildFinding(String message, @Nullable ElementLocation location) {
		// The method reference binds this context's list, but nothing is added until the builder's
		// createAndStore runs, and then only when the location is not null; a null location
		// therefore silently yields no finding.
		return new FindingBuilder(findings::add, message, location);
	}

	/** {@inheritDoc} */
	@Override
	public <V> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		// Keyed by a value's key across all files, unlike accessPhaseResult, which is keyed by a
		// file's uniform path.
		return phaseResults.getValuesByKey(phase);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listAllPhaseValues(Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		return phaseResults.listAllValues(phase);
	}

	/** {@inheritDoc} */
	@Override
	public <V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<V, ?>> phase) {
		return phaseResults.getValuesByPath(phase);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		// Empty when the file holds no model; ICheckContext.getSimulinkModel turns that empty
		// result into a CheckException.
		return file.getSimulinkModelForModelFile();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<SimulinkDataDictionary> getSimulinkDataDictionaryForDictionaryFile() {
		return file.getSimulinkDataDictionaryForDictionaryFile();
	}

	/** {@inheritDoc} */
	@Override
	public List<SimulinkDataDictionary> getReferencedSimulinkDataDictionariesForModelFile() {
		return file.getReferencedSimulinkDataDictionariesForModelFile();
	}
}
