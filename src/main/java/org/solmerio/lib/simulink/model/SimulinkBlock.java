package org.solmerio.lib.simulink.model;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.datahandler.BlockLayoutData;
import org.solmerio.lib.simulink.model.datahandler.EOrientation;

/**
 * A block of a Simulink model. A subsystem holds sub-blocks and the lines between them; the model itself is the
 * root block (see {@link SimulinkModel}). Parameters a block does not declare fall back to the model's block
 * parameter defaults of the block's type.
 */
public class SimulinkBlock extends ParameterizedElement {

	/** Orders port indices: numbered ports by number, then special ports by name. */
	private static final Comparator<String> PORT_ORDER = Comparator
			.comparing((String index) -> !index.matches("\\d+"))
			.thenComparingInt(index -> index.matches("\\d+") ? Integer.parseInt(index) : 0)
			.thenComparing(Comparator.naturalOrder());

	/** The parent system, <code>null</code> for the model. */
	private final SimulinkBlock parent;

	/** The sub-blocks, in the order they were read. */
	private final Set<SimulinkBlock> subBlocks = new LinkedHashSet<>();

	/** The lines drawn in this system. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** The input ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new TreeMap<>(PORT_ORDER);

	/** The output ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new TreeMap<>(PORT_ORDER);

	/** Creates a block and adds it to its parent, if any. */
	public SimulinkBlock(SimulinkBlock parent) {
		this.parent = parent;
		if (parent != null) {
			parent.subBlocks.add(this);
		}
	}

	/** Returns the name. */
	public String getName() {
		return getParameter("Name");
	}

	/** Returns the name with line breaks replaced by blanks, as shown to users. */
	public String getNamePretty() {
		return getName().replaceAll("\\s*\\n\\s*", " ");
	}

	/** Returns the block type, e.g. <code>Gain</code>. */
	public String getType() {
		return getParameter("BlockType");
	}

	/** Returns whether the block has the given type. */
	public boolean isOfType(String type) {
		return type.equals(getType());
	}

	/** Returns the type of a library block this block links to (parameter <code>SourceType</code>). */
	public String getSourceType() {
		return getParameter("SourceType");
	}

	/** Returns whether the block links to a library block of the given type. */
	public boolean isOfSourceType(String sourceType) {
		return sourceType.equals(getSourceType());
	}

	/** Returns the qualified name: the parent's id, a slash and the name (a slash in it doubled). */
	public String getId() {
		return parent.getId() + "/" + getName().replace("/", "//");
	}

	/** Returns whether the name is shown in the diagram. */
	public boolean hasVisibleName() {
		return !"off".equals(getParameter("ShowName"));
	}

	/**
	 * Returns whether the block still has the name Simulink gives blocks of its type: the type (or source type),
	 * ignoring case, blanks and line breaks, possibly followed by a number.
	 */
	public boolean hasDefaultName() {
		String name = getName().replaceAll("\\s", "").replaceAll("\\d+$", "").toLowerCase(Locale.ROOT);
		return name.equals(String.valueOf(getType()).toLowerCase(Locale.ROOT))
				|| name.equals(String.valueOf(getSourceType()).replaceAll("\\s", "").toLowerCase(Locale.ROOT));
	}

	/** Returns the parent system, <code>null</code> for the model. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the model the block belongs to. */
	public SimulinkModel getModel() {
		return parent.getModel();
	}

	/** Returns the sub-blocks. */
	public UnmodifiableSet<SimulinkBlock> getSubBlocks() {
		return CollectionUtils.asUnmodifiable(subBlocks);
	}

	/** Returns whether the block has sub-blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Returns the lines drawn in this system. */
	public UnmodifiableSet<SimulinkLine> getContainedLines() {
		return CollectionUtils.asUnmodifiable(lines);
	}

	/** Adds a line drawn in this system. */
	/* package */ void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** Returns the input ports, ordered by index. */
	public UnmodifiableCollection<SimulinkInPort> getInPorts() {
		return new UnmodifiableCollection<>(inPorts.values());
	}

	/** Returns the output ports, ordered by index. */
	public UnmodifiableCollection<SimulinkOutPort> getOutPorts() {
		return new UnmodifiableCollection<>(outPorts.values());
	}

	/** Returns the input port with the given index, <code>null</code> if none. */
	public SimulinkInPort getInPort(String index) {
		return inPorts.get(index);
	}

	/** Returns the output port with the given index, <code>null</code> if none. */
	public SimulinkOutPort getOutPort(String index) {
		return outPorts.get(index);
	}

	/** Returns the input port with the given index, creating it if needed. */
	public SimulinkInPort obtainInPort(String index) {
		return inPorts.computeIfAbsent(index, key -> new SimulinkInPort(this, key));
	}

	/** Returns the output port with the given index, creating it if needed. */
	public SimulinkOutPort obtainOutPort(String index) {
		return outPorts.computeIfAbsent(index, key -> new SimulinkOutPort(this, key));
	}

	/** Returns the lines ending at the block's input ports, ordered by port. */
	public List<SimulinkLine> getInLines() {
		List<SimulinkLine> inLines = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			if (port.getLine() != null) {
				inLines.add(port.getLine());
			}
		}
		return inLines;
	}

	/** Returns the position (parameter <code>Position</code>, <code>[left, top, right, bottom]</code>) and orientation. */
	public BlockLayoutData obtainBlockLayoutData() {
		Rectangle position = new Rectangle();
		String value = getParameter("Position");
		if (value != null) {
			String[] parts = value.replaceAll("[\\[\\]\\s]", "").split("[,;]");
			if (parts.length == 4) {
				int left = (int) Double.parseDouble(parts[0]);
				int top = (int) Double.parseDouble(parts[1]);
				position = new Rectangle(left, top, (int) Double.parseDouble(parts[2]) - left,
						(int) Double.parseDouble(parts[3]) - top);
			}
		}
		return new BlockLayoutData(position, EOrientation.fromParameter(getParameter("Orientation")));
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultParameter(String name) {
		if ("BlockType".equals(name)) {
			return null;
		}
		return getModel().getBlockParameterDefault(getType(), name);
	}

	/** Returns the id. */
	@Override
	public String toString() {
		return getId();
	}
}
