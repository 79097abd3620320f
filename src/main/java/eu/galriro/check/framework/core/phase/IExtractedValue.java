package eu.galriro.check.framework.core.phase;

/**
 * A value a global extraction phase extracted from one file: a string key (by which values of all files can be
 * looked up) plus additional information.
 */
public interface IExtractedValue<I> {

	/** Returns the uniform path of the file the value was extracted from. */
	String getUniformPath();

	/** Returns the key of the value. */
	String getValue();

	/** Returns the additional information. */
	I getAdditionalInformation();
}
