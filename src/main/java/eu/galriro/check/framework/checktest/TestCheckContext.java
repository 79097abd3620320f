package eu.galriro.check.framework.checktest;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.CheckContext;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.phase.GlobalPhaseResults;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * The check context of a check test: the analyzer's own context of one file, whose global phase results are
 * preloaded by the test and whose findings are given in the expected-findings format of
 * {@link CheckFindingAssertionUtils}.
 */
public class TestCheckContext extends CheckContext {

	/** The check that runs in this context. */
	private final CheckInfo checkInfo;

	/** The preloaded values of each phase, by the uniform path of the file they were extracted from. */
	private final Map<Class<?>, Map<String, List<IExtractedValue<?>>>> phaseResults = new HashMap<>();

	/** The preloaded values of each phase that needs access by value, by their key. */
	private final Map<Class<?>, Map<String, List<IExtractedValue<?>>>> invertedPhaseResults = new HashMap<>();

	/** The metadata stored beside the file. */
	private List<IFileMetadata> fileMetadata = List.of();

	/** The Simulink model of the file, if the test set one. */
	private @Nullable SimulinkModel simulinkModel;

	/** Constructor; the file's content and language are set with {@link #reset(String, String, ELanguage)}. */
	public TestCheckContext(CheckInfo checkInfo, String uniformPath) {
		super(new TokenElementContext(uniformPath, null, ""), new GlobalPhaseResults());
		this.checkInfo = checkInfo;
	}

	/** Sets the file that the check runs on. */
	public void reset(String uniformPath, String content, ELanguage language) {
		setFile(new TokenElementContext(uniformPath, language, content));
	}

	/** Sets the metadata stored beside the file. */
	public void setFileMetadata(List<IFileMetadata> fileMetadata) {
		this.fileMetadata = fileMetadata;
	}

	/** Returns the metadata stored beside the file. */
	public List<IFileMetadata> getFileMetadata() {
		return fileMetadata;
	}

	/** Sets the Simulink model of the file. */
	public void setSimulinkModel(SimulinkModel simulinkModel) {
		this.simulinkModel = simulinkModel;
	}

	/** Returns the Simulink model that the test set; empty if it set none. */
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		return Optional.ofNullable(simulinkModel);
	}

	/** Returns the check that runs in this context. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/** Preloads the values the phase extracted, by the uniform path of their file. */
	public void addPhaseResult(Class<? extends IGlobalExtractionPhase<?, ?>> phase,
			Map<String, List<IExtractedValue<?>>> valuesByPath) {
		phaseResults.put(phase, valuesByPath);
	}

	/** Preloads the values the phase extracted, by their key. */
	public void addInvertedPhaseResult(Class<? extends IGlobalExtractionPhase<?, ?>> phase,
			Map<String, List<IExtractedValue<?>>> valuesByKey) {
		invertedPhaseResults.put(phase, valuesByKey);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public <V> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		Map<String, List<IExtractedValue<?>>> valuesByKey = invertedPhaseResults.get(phase);
		CCSMAssert.isNotNull(valuesByKey, () -> "Phase " + phase.getName() + " is not preloaded by value");
		return key -> (List<V>) (List<?>) valuesByKey.getOrDefault(key, List.of());
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public <V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<V, ?>> phase) {
		Map<String, List<IExtractedValue<?>>> valuesByPath = phaseResults.get(phase);
		CCSMAssert.isNotNull(valuesByPath, () -> "Phase " + phase.getName() + " is not preloaded");
		return path -> (List<V>) (List<?>) valuesByPath.getOrDefault(path, List.of());
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listAllPhaseValues(Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		Map<String, List<IExtractedValue<?>>> valuesByPath = phaseResults.get(phase);
		CCSMAssert.isNotNull(valuesByPath, () -> "Phase " + phase.getName() + " is not preloaded");
		return valuesByPath.values().stream().flatMap(List::stream).map(IExtractedValue::getValue).toList();
	}

	/** Returns the findings created so far, one per entry in the expected-findings format, each at its most exact. */
	public String getFindingsString() {
		return getFindings().stream().map(IndexFinding::new)
				.map(finding -> CheckFindingAssertionUtils.convertFindingToExpectedStringFormat(finding,
						CheckFindingAssertionUtils.determineMostExactPrecision(finding)).get())
				.collect(Collectors.joining("\n"));
	}
}
