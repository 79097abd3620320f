package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of the {@link ITypeInfoExtractor}s: dispatches on the entity's type. By default no entity
 * declares a variable.
 */
public abstract class TypeInfoExtractorBase implements ITypeInfoExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		switch (entity.getType()) {
		case STATEMENT:
			return extractFromStatement(entity);
		case ATTRIBUTE:
			return extractFromAttribute(entity);
		case METHOD:
			return extractFromMethod(entity);
		default:
			return CollectionUtils.emptyList();
		}
	}

	/** Returns the variables declared by a statement, e.g. a local variable or a loop variable. */
	public List<TypedVariable> extractFromStatement(ShallowEntity statementEntity) {
		return CollectionUtils.emptyList();
	}

	/** Returns the variables declared by an attribute, e.g. a field. */
	public List<TypedVariable> extractFromAttribute(ShallowEntity attributeEntity) {
		return CollectionUtils.emptyList();
	}

	/** Returns the variables declared by a method, i.e. its parameters. */
	public List<TypedVariable> extractFromMethod(ShallowEntity entity) {
		return CollectionUtils.emptyList();
	}
}
