package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This global extraction phase extracts the identifiers used in a Simulink
 * model, once for each data dictionary the model references.
 */
public class SimulinkUnusedDataDictionaryDataPhase
		implements IGlobalExtractionPhase<SimulinkUnusedDataDictionaryDataPhase.ModelIdentifiersValue, HashSet<String>> {

	@Override
	public List<ModelIdentifiersValue> extract(ITokenElementContext fileContext) {
		SimulinkModel model = fileContext.getSimulinkModelForModelFile().orElse(null);
		List<SimulinkDataDictionary> referencedDataDictionaries = fileContext
				.getReferencedSimulinkDataDictionariesForModelFile();
		// Without a model or a referenced dictionary there is nothing to attribute identifiers to,
		// so no values are produced.
		if (model == null || referencedDataDictionaries.isEmpty()) {
			return Collections.emptyList();
		}

		// Dictionaries without a uniform path are dropped. If every path is null, the result is
		// empty even though dictionaries are referenced.
		List<String> referencedDataDictionaryPaths = referencedDataDictionaries.stream()
				.map(SimulinkDataDictionary::getUniformPath).filter(Objects::nonNull).collect(Collectors.toList());

		// Computed once per model, not per dictionary, because the identifiers depend only on the
		// model.
		HashSet<String> usedIdentifiers = collectUsedIdentifiers(model);

		List<ModelIdentifiersValue> valueIndexes = new ArrayList<>();
		for (String referencedDataDictionaryPath : referencedDataDictionaryPaths) {
			// Every value for this model holds the same set instance, so changing the set through
			// one value changes it for all dictionaries of the model.
			valueIndexes.add(new ModelIdentifiersValue(fileContext.getUniformPath(), referencedDataDictionaryPath,
					usedIdentifiers));
		}

		return valueIndexes;
	}

	@Override
	public ModelIdentifiersValue createValue(String uniformPath, String value,
			HashSet<String> additionalInformation) {
		// The additional information is stored as given. It is expected to be the identifier set
		// produced by extract.
		return new ModelIdentifiersValue(uniformPath, value, additionalInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		// The value is the dictionary path, so values can be looked up per dictionary to collect
		// the identifiers of all models using it.
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.SIMULINK);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.noneOf(ECheckParameter.class);
	}

	/**
	 * Collects all names and parameters of a Simulink model, which might be used.
	 * This covers block, port and line parameters.
	 *
	 * @param model The Simulink model to analyze.
	 * @return A set of strings containing names of parameters and values which
	 *         might be used.
	 */
	private static HashSet<String> collectUsedIdentifiers(SimulinkModel model) {
		HashSet<String> possibleIdentifiers = new HashSet<>();
		// Each block contributes its own parameters, its ports' parameters and the lines it
		// contains. Every result is unioned into one set, so overlapping results are harmless.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			possibleIdentifiers.addAll(collectBlockParameterIdentifiers(block));
			possibleIdentifiers.addAll(collectInOutPortParameterIdentifiers(block));
			possibleIdentifiers.addAll(collectLineParameterIdentifiers(block));
		}

		return possibleIdentifiers;
	}

	/**
	 * Collects all parameter values of a Simulink block. This method might not
	 * return all strings of the parameters: for example of Reference blocks.
	 *
	 * @param block The block to analyze.
	 * @return A set of String containing names and parameters.
	 */
	private static Set<String> collectBlockParameterIdentifiers(SimulinkBlock block) {
		Set<String> possibleIdentifiers = new HashSet<>();
		for (String parameterKey : block.getParameterNames()) {
			if (shouldIgnoreBlockParameter(block, parameterKey)) {
				continue;
			}

			String parameterValue = block.getParameter(parameterKey);
			Set<String> possibleIdentifiersForParameter = getPossibleIdentifiersFromParameterValue(parameterValue);
			possibleIdentifiers.addAll(possibleIdentifiersForParameter);
		}

		return possibleIdentifiers;
	}

	/**
	 * Determines whether a specific block parameter should be ignored while
	 * searching for data, i.e. the SourceBlock parameter of Reference blocks and
	 * the ReferencedSubsystem parameter of SubSystem blocks.
	 *
	 * @param block The <code>SimulinkBlock</code> to analyze.
	 * @param parameterKey The name of the <code>parameterKey</code> which might be ignored.
	 * @return Whether the parameter should be ignored while searching for data in the
	 *      given data dictionary.
	 */
	private static boolean shouldIgnoreBlockParameter(SimulinkBlock block, String parameterKey) {
		// Reference is checked first, so a Reference block never skips ReferencedSubsystem. All
		// other block and parameter combinations are scanned.
		if (block.isOfType("Reference")) {
			return parameterKey.equals("SourceBlock");
		} else if (block.isOfType("SubSystem")) {
			return parameterKey.equals("ReferencedSubsystem");
		}

		return false;
	}

	/**
	 * Collects all names and values of the in and out port parameters in a Simulink
	 * block.
	 *
	 * @param block The block to analyze.
	 * @return A set of String containing names and values.
	 */
	private static Set<String> collectInOutPortParameterIdentifiers(SimulinkBlock block) {
		Set<String> possibleIdentifiers = new HashSet<>();
		// The ports are merged into one set. Any port in both lists is scanned once, and the
		// results are unioned anyway.
		Set<SimulinkPortBase> inAndOutPorts = Stream
				.concat(block.getInPorts().stream(), block.getOutPorts().stream())
				.collect(Collectors.toSet());
		for (SimulinkPortBase inOutPort : inAndOutPorts) {
			for (String parameterKey : inOutPort.getParameterNames()) {
				String parameterValue = inOutPort.getParameter(parameterKey);
				Set<String> possibleIdentifiersForParameter = getPossibleIdentifiersFromParameterValue(parameterValue);
				possibleIdentifiers.addAll(possibleIdentifiersForParameter);
			}
		}

		return possibleIdentifiers;
	}

	/**
	 * Collects all names and parameters of the lines in a Simulink block.
	 *
	 * @param block The block to analyze.
	 * @return A set of String containing names and values.
	 */
	private static Set<String> collectLineParameterIdentifiers(SimulinkBlock block) {
		Set<String> possibleIdentifiers = new HashSet<>();
		for (SimulinkLine line : block.getContainedLines()) {
			for (String parameterKey : line.getParameterNames()) {
				String parameterValue = line.getParameter(parameterKey);
				Set<String> possibleIdentifiersForParameter = getPossibleIdentifiersFromParameterValue(parameterValue);
				possibleIdentifiers.addAll(possibleIdentifiersForParameter);
			}
		}

		return possibleIdentifiers;
	}

	/**
	 * Collects the given value and all MATLAB identifiers found in it. This
	 * includes identifiers which might not be used.
	 *
	 * @param parameterValue The parameter value to analyze.
	 * @return A set of Strings containing the original string and all found
	 *         substrings, which might be also included in the data dictionary as
	 *         variable. Returns an empty set if the given String is empty or null.
	 */
	private static Set<String> getPossibleIdentifiersFromParameterValue(String parameterValue) {
		Set<String> possibleIdentifiers = new HashSet<>();

		// Null and empty values contribute nothing, so the empty string never enters the set.
		if (parameterValue == null || parameterValue.isEmpty()) {
			return possibleIdentifiers;
		}

		// The raw value is kept alongside its tokens. For "K*gain + offset", the set would hold
		// the whole string plus the identifier tokens "K", "gain" and "offset".
		possibleIdentifiers.add(parameterValue);

		// Every parameter value is tokenized as MATLAB, whatever the parameter means. Keywords and
		// literals are excluded; any identifier token counts, even if it is not dictionary data.
		List<IToken> tokens = ScannerUtils.getTokens(parameterValue, ELanguage.MATLAB, parameterValue);
		Set<String> identifier = tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER)
		        .map(IToken::getText).collect(Collectors.toSet());
		possibleIdentifiers.addAll(identifier);

		return possibleIdentifiers;
	}

	/**
	 * Holds all used strings of the modelFile for one referenced data dictionary.
	 */
	public static class ModelIdentifiersValue implements IExtractedValue<HashSet<String>> {

		/** Uniform path of the modelfile. */
		private final String uniformPath;

		/** Single data dictionary where "identifiers" are used. */
		private final String value;

		/** Used identifiers in the modelfile. */
		private final HashSet<String> usedIdentifiers;

		/** Constructor */
		private ModelIdentifiersValue(String uniformPath, String value, HashSet<String> usedIdentifiers) {
			this.uniformPath = uniformPath;
			this.value = value;
			this.usedIdentifiers = usedIdentifiers;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public HashSet<String> getAdditionalInformation() {
			return usedIdentifiers;
		}
	}
}
