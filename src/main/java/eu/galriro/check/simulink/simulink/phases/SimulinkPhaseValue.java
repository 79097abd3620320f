package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.phase.IExtractedValue;

/** A value that one of the Simulink phases extracted from a model file. */
public class SimulinkPhaseValue<I> implements IExtractedValue<I> {

	/** The uniform path of the file the value was extracted from. */
	private final String uniformPath;

	/** The key. */
	private final String value;

	/** The additional information. */
	private final I additionalInformation;

	/** Constructor. */
	public SimulinkPhaseValue(String uniformPath, String value, I additionalInformation) {
		this.uniformPath = uniformPath;
		this.value = value;
		this.additionalInformation = additionalInformation;
	}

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
	public I getAdditionalInformation() {
		return additionalInformation;
	}
}
