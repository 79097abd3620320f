package org.solmerio.engine.persistence.index;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A uniform path within an upload partition, e.g. a test execution uploaded to a partition.
 *
 * @param partition
 *            the name of the partition
 * @param path
 *            the uniform path within the partition
 */
@IndexValueClass
public record PartitionAndPath(String partition, String path) implements Serializable {

	/** Serialization version; instances are stored in index deltas. */
	@Serial
	private static final long serialVersionUID = 1L;
}
