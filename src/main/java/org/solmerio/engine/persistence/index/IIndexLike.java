package org.solmerio.engine.persistence.index;

/**
 * Common type of everything that stores its data in a store as an index. The kinds of indexes are the
 * permitted subtypes; the type parameter names the kind.
 *
 * @param <T>
 *            the kind of index
 */
public sealed interface IIndexLike<T extends IIndexLike<T>> permits IUtilityIndex, IProjectIndex {
}
