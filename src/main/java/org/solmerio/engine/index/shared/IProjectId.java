package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Identifies a project. Its string form ({@link Object#toString()}) is the id itself. */
public interface IProjectId extends Serializable {
}
