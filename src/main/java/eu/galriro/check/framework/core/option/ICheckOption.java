package eu.galriro.check.framework.core.option;

/** A configurable option of a check. */
public interface ICheckOption<T> {

	/**
	 * Returns the type of the option's values: the boxed type for primitive fields (e.g. {@link Integer}) and the
	 * raw collection interface for collections (e.g. {@link java.util.Set}).
	 */
	Class<T> getType();
}
