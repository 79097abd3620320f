package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.CheckOptionField;

import java.lang.reflect.InvocationTargetException;

/** An instance of a check class, ready to have its options set and to run on a file. */
public class CheckInstance {

	/** The info of the check. */
	private final CheckInfo checkInfo;

	/** The check. */
	private final CheckImplementationBase check;

	/** Creates an instance of the check, through its public no-argument constructor. */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		this.checkInfo = checkInfo;
		try {
			check = checkInfo.getCheckClass().getConstructor().newInstance();
		} catch (InvocationTargetException | InstantiationException | IllegalAccessException
				| NoSuchMethodException e) {
			throw new CheckException("Could not create check " + checkInfo.getSimpleClassName(), e);
		}
	}

	/** Sets the option with the given name; this must happen before the check is initialized. */
	public void setOption(String optionName, Object value) throws CheckException {
		if (!(checkInfo.getOptions().get(optionName) instanceof CheckOptionField<?> option)) {
			throw new CheckException(
					"Check " + checkInfo.getSimpleClassName() + " has no option named \"" + optionName + "\"");
		}
		option.setValue(check, value);
	}

	/** Hands the context of the file to check to the check and initializes the check. */
	public void initializeAndSetContext(ICheckContext context) throws CheckException {
		check.context = context;
		check.initialize();
	}

	/** Runs the check on the file of its context. */
	public void execute() throws CheckException {
		check.execute();
	}
}
