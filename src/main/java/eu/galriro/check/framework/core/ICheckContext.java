package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * What a check sees while it runs on one file: the file's analysis, the results of the global extraction phases
 * over all files, and the store for the findings it creates.
 */
public interface ICheckContext extends ITokenElementContext {

	/** {@inheritDoc} */
	@Override
	UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException;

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
	Function<String, List<IExtractedValue<?>>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase);

	/** Returns the keys of all values the given phase extracted from all files. */
	List<String> listAllPhaseValues(Class<? extends IGlobalExtractionPhase<?, ?>> phase);
}
