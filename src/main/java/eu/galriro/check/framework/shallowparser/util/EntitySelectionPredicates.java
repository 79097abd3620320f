package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.function.Predicate;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Predicates for selecting {@link ShallowEntity}s. */
public final class EntitySelectionPredicates {

	/** The subtype of annotation entities. */
	private static final String ANNOTATION_SUBTYPE = "annotation";

	/** Constructor. */
	private EntitySelectionPredicates() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a predicate accepting entities annotated with the given annotation, i.e. directly
	 * preceded by a run of annotation entities one of which has the given name (as written, without
	 * "@").
	 */
	public static Predicate<ShallowEntity> annotated(String annotationName) {
		return entity -> {
			ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousEntity(entity);
			while (previous != null && previous.getType() == EShallowEntityType.META
					&& ANNOTATION_SUBTYPE.equals(previous.getSubtype())) {
				if (annotationName.equals(previous.getName())) {
					return true;
				}
				previous = ShallowEntityTraversalUtils.getPreviousEntity(previous);
			}
			return false;
		};
	}
}
