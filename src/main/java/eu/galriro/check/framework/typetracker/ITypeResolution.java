package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** The resolved types of the variables of one file's shallow entities. */
public interface ITypeResolution {

	/** Returns the variables (with their types) that are visible at the given entity of the file. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
