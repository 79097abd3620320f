package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.MultiThreadedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Configures a trigger: its class, how it is scheduled and the parameters it gets, and creates its instances.
 *
 * @param <T>
 *            the type of the trigger
 */
public class TriggerBuilder<T extends MultiThreadedTriggerBase> {

	/** The class of the trigger. */
	private final Class<? extends T> triggerClass;

	/** The scheduling parameters set so far. */
	private final Map<ESchedulingParameter, Object> schedulingParameters = new EnumMap<>(ESchedulingParameter.class);

	/** The trigger parameters set so far, by name. */
	private final Map<String, ITriggerParameter> triggerParameters = new HashMap<>();

	/** Creates the builder for the given trigger class, which needs a public constructor without parameters. */
	public TriggerBuilder(Class<? extends T> triggerClass) {
		this.triggerClass = triggerClass;
	}

	/** Sets a scheduling parameter, replacing an earlier value. */
	public void setSchedulingParameter(ESchedulingParameter parameter, Object value) {
		schedulingParameters.put(parameter, value);
	}

	/** Sets a trigger parameter, replacing an earlier value. */
	public void setTriggerParameter(String name, ITriggerParameter parameter) {
		triggerParameters.put(name, parameter);
	}

	/**
	 * Creates a new instance of the trigger and sets its fields annotated with {@link StepParameter} to the trigger
	 * parameters of their names; a parameter given as text is converted to a boolean or int field's type.
	 */
	public T build() throws ReflectiveOperationException {
		try {
			T trigger = triggerClass.getConstructor().newInstance();
			for (Class<?> type = triggerClass; type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					StepParameter stepParameter = field.getAnnotation(StepParameter.class);
					if (stepParameter != null && triggerParameters.containsKey(stepParameter.value())) {
						Object value = triggerParameters.get(stepParameter.value()).getValue();
						field.setAccessible(true);
						if (value instanceof String text && field.getType() == boolean.class) {
							value = Boolean.parseBoolean(text);
						} else if (value instanceof String text && field.getType() == int.class) {
							value = Integer.parseInt(text);
						}
						field.set(trigger, value);
					}
				}
			}
			return trigger;
		} catch (InvocationTargetException e) {
			throw new ReflectiveOperationException("Could not create trigger " + triggerClass.getName(), e.getCause());
		}
	}
}
