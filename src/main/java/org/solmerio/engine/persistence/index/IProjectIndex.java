package org.solmerio.engine.persistence.index;

/**
 * An index that holds data of one project. Implementations are annotated with {@link Index} and have a
 * constructor taking the project's store for the index.
 */
public non-sealed interface IProjectIndex extends IIndexLike<IProjectIndex> {
}
