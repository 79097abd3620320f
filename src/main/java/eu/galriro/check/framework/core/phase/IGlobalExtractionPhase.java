package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

/**
 * A phase that runs over all files of its languages before the checks run, extracting values that checks can then
 * look up across files (e.g. which classes extend a class). Implementations need a public no-argument constructor.
 *
 * @param <V>
 *            the type of the extracted values
 * @param <I>
 *            the type of the values' additional information
 */
public interface IGlobalExtractionPhase<V extends IExtractedValue<I>, I> {

	/**
	 * Extracts the values of one file, which are of type V. The list's type is the caller's, so that callers that
	 * know a phase only by wildcard (e.g. the check tests) get the values as <code>List&lt;IExtractedValue&lt;?&gt;&gt;</code>;
	 * implementations return <code>List&lt;V&gt;</code>.
	 */
	<T extends IExtractedValue<?>> List<T> extract(ITokenElementContext fileContext) throws CheckException;

	/** Creates a value. */
	V createValue(String uniformPath, String value, I additionalInformation);

	/** Returns whether checks look values up by their key, so that an index by key must be built. */
	boolean needsAccessByValue();

	/** Returns the languages of the files the phase runs on. */
	EnumSet<ELanguage> getLanguages();

	/** Returns the parts of the analysis the phase needs. */
	EnumSet<ECheckParameter> getRequiredContextParameters();
}
