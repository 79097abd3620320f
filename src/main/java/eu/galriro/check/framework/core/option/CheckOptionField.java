package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.lang.reflect.Field;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** A check option declared by a field annotated with {@link CheckOption} or {@link ACheckOption}. */
public class CheckOptionField<T> implements ICheckOption<T> {

	/** The boxed types of the primitive option types. */
	private static final Map<Class<?>, Class<?>> BOXED_TYPES = Map.of(boolean.class, Boolean.class, int.class,
			Integer.class, long.class, Long.class, double.class, Double.class);

	/** The annotated field. */
	private final Field field;

	/** The option's value type. */
	private final Class<T> type;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	public CheckOptionField(Field field) {
		this.field = field;
		this.type = (Class<T>) BOXED_TYPES.getOrDefault(field.getType(), field.getType());
		field.setAccessible(true);
	}

	/** Returns the option's name, or <code>null</code> if the field is not annotated as an option. */
	public static @Nullable String getOptionName(Field field) {
		if (field.isAnnotationPresent(CheckOption.class)) {
			return field.getAnnotation(CheckOption.class).name();
		}
		if (field.isAnnotationPresent(ACheckOption.class)) {
			return field.getAnnotation(ACheckOption.class).name();
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Class<T> getType() {
		return type;
	}

	/** Sets the option of the given check to the given value, which must be of the option's type. */
	public void setValue(CheckImplementationBase check, Object value) throws CheckException {
		if (!type.isInstance(value)) {
			throw new CheckException("Option " + getOptionName(field) + " of " + check.getClass().getSimpleName()
					+ " needs a value of type " + type.getSimpleName() + ", not " + value);
		}
		try {
			field.set(check, value);
		} catch (IllegalAccessException e) {
			throw new CheckException("Could not set option " + getOptionName(field), e);
		}
	}
}
