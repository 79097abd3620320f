package org.solmerio.lib.simulink.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** An output port of a block; any number of lines start at it. */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting at the port, in the order they were read. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** Constructor. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		super(block, index);
	}

	/** Returns the lines starting at the port. */
	public UnmodifiableSet<SimulinkLine> getLines() {
		return CollectionUtils.asUnmodifiable(lines);
	}

	/** Returns the first line starting at the port, <code>null</code> if none. */
	public SimulinkLine getFirstLine() {
		if (lines.isEmpty()) {
			return null;
		}
		return lines.iterator().next();
	}

	/** Adds a line starting at the port. */
	/* package */ void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isConnected() {
		return lines.stream().anyMatch(line -> line.getDstPort() != null);
	}

	/** {@inheritDoc} */
	@Override
	public String getSignalName() {
		SimulinkLine line = getFirstLine();
		if (line == null) {
			return null;
		}
		return line.getName();
	}
}
