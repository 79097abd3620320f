package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Extracts the variables (with their types) that a shallow entity declares. */
public interface ITypeInfoExtractor {

	/**
	 * Returns the variables declared by the entity itself, e.g. a field, a local variable or a method's
	 * parameters, but not those of its children.
	 */
	List<TypedVariable> extract(ShallowEntity entity);
}
