package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Searches in trees of {@link ShallowEntity}s. Unless stated otherwise, the given entities and
 * all their descendants are searched, in pre-order (parents before their children).
 */
public final class ShallowEntityTraversalUtils {

	/** Constructor. */
	private ShallowEntityTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the given entities and all their descendants. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns the given entities and all their descendants. */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return listAllEntities(entities);
	}

	/** Returns the entities (including descendants) matching the given predicate. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		collectEntities(entities, predicate, true, result);
		return result;
	}

	/** Adds the matching entities to the result, descending into matches only if requested. */
	private static void collectEntities(Collection<ShallowEntity> entities, Predicate<ShallowEntity> predicate,
			boolean descendIntoMatches, List<ShallowEntity> result) {
		for (ShallowEntity entity : entities) {
			boolean matches = predicate.test(entity);
			if (matches) {
				result.add(entity);
			}
			if (!matches || descendIntoMatches) {
				collectEntities(entity.getChildren(), predicate, descendIntoMatches, result);
			}
		}
	}

	/** Returns the entities (including descendants) of the given type. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		return selectEntities(entities, entity -> entity.getType() == type);
	}

	/** Returns the entities (including descendants) of any of the given types. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Collection<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/**
	 * Returns the entities (including descendants) that have one of the given types and one of the
	 * given subtypes.
	 */
	public static List<ShallowEntity> listEntitiesOfTypesWithSubtypes(Collection<ShallowEntity> entities,
			Collection<EShallowEntityType> types, Collection<String> subtypes) {
		return selectEntities(entities,
				entity -> types.contains(entity.getType()) && subtypes.contains(entity.getSubtype()));
	}

	/**
	 * Returns the outermost entities of the given type: the search descends into entities of
	 * other types only, e.g. to find top-level types but not their nested types.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		collectEntities(entities, entity -> entity.getType() == type, false, result);
		return result;
	}

	/** Returns the nearest ancestor of the entity that matches the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		ShallowEntity parent = entity.getParent();
		while (parent != null && !predicate.test(parent)) {
			parent = parent.getParent();
		}
		return Optional.ofNullable(parent);
	}

	/**
	 * Returns the sibling directly before the entity (for a top-level entity, the preceding
	 * top-level entity), or null if there is none.
	 */
	public static ShallowEntity getPreviousEntity(ShallowEntity entity) {
		List<ShallowEntity> siblings = entity.getSiblings();
		if (siblings == null) {
			return null;
		}
		int index = indexOfIdentical(siblings, entity);
		if (index <= 0) {
			return null;
		}
		return siblings.get(index - 1);
	}

	/** Returns the index of the given entity (compared by identity) in the list or -1. */
	private static int indexOfIdentical(List<ShallowEntity> entities, ShallowEntity entity) {
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i) == entity) {
				return i;
			}
		}
		return -1;
	}
}
