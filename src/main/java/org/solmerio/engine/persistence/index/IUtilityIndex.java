package org.solmerio.engine.persistence.index;

/**
 * An index that does not provide CRUD-like functionality but offers utility operations on a store. This
 * interface is intended to group the so-called utility indices that simplify the access and interaction with
 * an {@link IStore}.
 */
public non-sealed interface IUtilityIndex extends IIndexLike<IUtilityIndex> {
}
