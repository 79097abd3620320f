/*
 * These tests parse model text from a byte array, without related models, and query the resulting
 * SimulinkModel. Block lookup is by name over a depth-first list of the model's blocks. Together
 * they cover escapes and string concatenation, parameter defaults, ports, branched lines, nested
 * systems, Stateflow charts, malformed input and blocks without a type.
 */
package org.solmerio.lib.simulink.builder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.galriro.check.util.SimulinkCheckUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Tests reading models in the text format. */
class SimulinkModelBuilderTest {

	/** Reads the model from the text. */
	private static SimulinkModel read(String text) throws Exception {
		// The text is parsed as UTF-8 bytes under the file name "m.mdl".
		return SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels("m.mdl",
				text.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the block with the given name among the model's blocks. */
	private static SimulinkBlock block(SimulinkModel model, String name) {
		// The first block whose name matches; orElseThrow fails the test if there is none.
		return SimulinkUtils.listBlocksDepthFirst(model).stream().filter(block -> name.equals(block.getName()))
				.findFirst().orElseThrow();
	}

	/** Strings, defaults, ports, branched and unconnected lines, nested systems and masks. */
	@Test
	void readsBlocksLinesAndDefaults() throws Exception {
		// The Java text block doubles each backslash, so the model text holds \" and \n escapes;
		// the adjacent string "d" continues the name before it.
		SimulinkModel model = read("""
				Model {
				  Name "m"
				  BlockDefaults {
				    FontName "Helvetica"
				  }
				  BlockParameterDefaults {
				    Block {
				      BlockType Gain
				      Gain "1"
				      Ports [1, 1]
				    }
				  }
				  System {
				    Name "m"
				    Block {
				      BlockType Gain
				      Name "a\\"b\\nc"
				      "d"
				    }
				    Block {
				      BlockType SubSystem
				      Name "S/T"
				      Ports [1, 0, 1]
				      MaskType "x"
				      System {
				        Block {
				          BlockType Gain
				          Name "Inner"
				          Gain "2"
				        }
				      }
				    }
				    Line {
				      Name "sig"
				      SrcBlock "a\\"b\\nc"
				      "d"
				      SrcPort 1
				      Branch {
				        DstBlock "S/T"
				        DstPort 1
				      }
				      Branch {
				        DstBlock "S/T"
				        DstPort enable
				      }
				      Branch {
				        Points [0, 10]
				      }
				    }
				  }
				}
				""");
		// The escapes and concatenation give the name a"b, a line break, then cd.
		SimulinkBlock gain = block(model, "a\"b\ncd");
		SimulinkBlock subsystem = block(model, "S/T");
		// Gain comes from the BlockParameterDefaults entry for type Gain and FontName from
		// BlockDefaults; neither is declared on the block itself.
		assertThat(gain.getParameter("Gain")).isEqualTo("1");
		assertThat(gain.getParameter("FontName")).isEqualTo("Helvetica");
		assertThat(gain.getDeclaredParameter("Gain")).isNull();
		assertThat(block(model, "Inner").getParameter("Gain")).isEqualTo("2");
		// The id joins names with "/", and the slash inside "S/T" is doubled.
		assertThat(block(model, "Inner").getId()).isEqualTo("m/S//T/Inner");
		// In-port indexes are expected as "1" and "enable"; the subsystem has no out ports.
		assertThat(subsystem.getInPorts()).extracting(port -> port.getIndex()).containsExactly("1", "enable");
		assertThat(subsystem.getOutPorts()).isEmpty();

		List<SimulinkLine> lines = List.copyOf(model.getContainedLines());
		// One Line with three Branch entries yields three lines, all named "sig" and starting at
		// gain's out port 1.
		assertThat(lines).hasSize(3).allMatch(line -> "sig".equals(line.getName())
				&& line.getSrcPort() == gain.getOutPort("1"));
		assertThat(lines.get(1).getDstPort().isEnablePort()).isTrue();
		// The branch that has only Points has no destination port.
		assertThat(lines.get(2).getDstPort()).isNull();
		assertThat(gain.getOutPort("1").isConnected()).isTrue();
		assertThat(subsystem.getInLines()).containsExactly(lines.get(0), lines.get(1));
		// With these flags the model itself is listed first, and Inner, nested inside the
		// subsystem, is not listed.
		assertThat(SimulinkUtils.listBlocksDepthFirst(model, true, false)).containsExactly(model, gain, subsystem);
	}

	/** Charts are linked to their blocks; states nest; transitions connect nodes; data lies on machine or chart. */
	@Test
	void readsStateflow() throws Exception {
		// The chart named "Chart" is expected to be attached to the SubSystem block of that name.
		SimulinkModel model = read("""
				Model {
				  System {
				    Name "m"
				    Block {
				      BlockType SubSystem
				      Name "Chart"
				    }
				  }
				}
				Stateflow {
				  machine {
				    id 1
				  }
				  chart {
				    id 2
				    name "Chart"
				  }
				  junction {
				    id 5
				    chart 2
				    linkNode [3 0 0]
				  }
				  state {
				    id 3
				    labelString "A\\nentry: x = 1;"
				    chart 2
				    treeNode [2 0 0 0]
				  }
				  transition {
				    id 6
				    chart 2
				    linkNode [2 0 0]
				    src {
				      id 3
				    }
				    dst {
				      id 5
				      intersection [1 0 -1 0 20 40 0 0]
				    }
				  }
				  data {
				    id 7
				    name "m"
				    linkNode [1 0 0]
				  }
				  data {
				    id 8
				    name "c"
				    linkNode [2 0 0]
				  }
				}
				""");
		StateflowBlock block = (StateflowBlock) block(model, "Chart");
		// The state's treeNode names the chart as parent; the junction's linkNode names state 3,
		// so the junction is found among the state's nodes.
		StateflowState state = (StateflowState) block.getChart().getNodes().iterator().next();
		StateflowJunction junction = (StateflowJunction) state.getNodes().iterator().next();
		StateflowTransition transition = block.getChart().getTransitions().iterator().next();
		// The state's name is the first line of its labelString.
		assertThat(state.getName()).isEqualTo("A");
		assertThat(transition.getSrc()).isSameAs(state);
		assertThat(junction.getInTransitions()).containsExactly(transition);
		// The target point's Y value is expected to be 40, taken from the dst intersection.
		assertThat(transition.obtainLayoutData().getTargetPoint().getY()).isEqualTo(40);
		// The qualified name joins model, chart, state and "junction" with the junction's id.
		assertThat(junction.buildQualifiedName()).isEqualTo("m/Chart/A/junction 5");
		// Data 7 links to machine id 1 and data 8 to chart id 2, which decides where each is
		// found.
		assertThat(model.getStateflowMachine().getData()).extracting(data -> data.getName()).containsExactly("m");
		assertThat(block.getChart().getData()).extracting(data -> data.getName()).containsExactly("c");
	}

	/** Malformed files are refused. */
	@Test
	void refusesMalformedFiles() {
		// An unclosed brace, an extra closing brace, an open quote, a nameless block and a
		// Stateflow section with no Model are each refused with their own message.
		assertThatThrownBy(() -> read("Model {\n System {\n}\n")).isInstanceOf(SimulinkModelBuildingException.class)
				.hasMessageContaining("not closed");
		assertThatThrownBy(() -> read("Model {\n}\n}\n")).hasMessageContaining("Unmatched");
		assertThatThrownBy(() -> read("Model {\n Name \"m\n}\n")).hasMessageContaining("Unterminated");
		assertThatThrownBy(() -> read("Model {\n System {\n Block {\n BlockType Gain\n }\n }\n}\n"))
				.hasMessageContaining("Block without name");
		assertThatThrownBy(() -> read("Stateflow {\n}\n")).hasMessageContaining("no Model or Library");
	}

	/** A block without a type has none, and its parameters fall back to the defaults of all blocks. */
	@Test
	void readsBlocksWithoutType() throws Exception {
		SimulinkBlock block = block(read("Model {\n BlockDefaults {\n ShowName off\n }\n System {\n Block {\n"
				+ " Name \"x\"\n }\n }\n}\n"), "x");
		// Without BlockType the type is null, and ShowName still falls back to BlockDefaults.
		assertThat(block.getType()).isNull();
		assertThat(block.getParameter("ShowName")).isEqualTo("off");
	}
}
