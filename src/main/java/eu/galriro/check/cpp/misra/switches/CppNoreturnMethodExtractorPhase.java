package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Extracts the names of the functions that are declared not to return (<code>[[noreturn]]</code>,
 * <code>_Noreturn</code>, <code>__attribute__((noreturn))</code>) from all C-family
 * files, so that a call to one of them counts as leaving a switch clause.
 */
public class CppNoreturnMethodExtractorPhase
		implements IGlobalExtractionPhase<CppNoreturnMethodExtractorPhase.NoreturnMethod, Void> {

	/** The token texts that mark a function as not returning. */
	private static final Set<String> NORETURN_MARKERS = Set.of("noreturn", "__noreturn__", "_Noreturn");

	/** {@inheritDoc} */
	@Override
	public List<NoreturnMethod> extract(ITokenElementContext fileContext) throws CheckException {
		List<NoreturnMethod> methods = new ArrayList<>();
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.getAllEntities(
				fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD && entity.getName() != null && entity.ownStartTokens()
					.stream().anyMatch(token -> NORETURN_MARKERS.contains(token.getText()))) {
				methods.add(createValue(fileContext.getUniformPath(), entity.getName(), null));
			}
		}
		return methods;
	}

	/** {@inheritDoc} */
	@Override
	public NoreturnMethod createValue(String uniformPath, String value, Void additionalInformation) {
		return new NoreturnMethod(uniformPath, value);
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsAccessByValue() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP);
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * A function that does not return.
	 *
	 * @param uniformPath
	 *            the file declaring it
	 * @param value
	 *            the function's name
	 */
	public record NoreturnMethod(String uniformPath, String value) implements IExtractedValue<Void> {

		/** {@inheritDoc} */
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		/** {@inheritDoc} */
		@Override
		public String getValue() {
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public Void getAdditionalInformation() {
			return null;
		}
	}
}
