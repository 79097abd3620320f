package eu.galriro.check.matlab;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.util.SimulinkCheckUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Tests the {@link MatlabActionTypeResolver} and the {@link MatlabActionParser} it uses. */
class MatlabActionTypeResolverTest {

	/**
	 * A model with a chart of MATLAB action language whose input u is an int8, with a state that has actions and a
	 * transition with a condition action.
	 */
	private static final String MODEL = """
			Model {
			  Name "m"
			  System {
			    Name "m"
			    Block {
			      BlockType SubSystem
			      Name "Chart"
			      Ports [1]
			    }
			  }
			}
			Stateflow {
			  machine {
			    id 1
			    name "m"
			  }
			  chart {
			    id 2
			    name "Chart"
			    machine 1
			    actionLanguage 2
			  }
			  data {
			    id 3
			    name "u"
			    linkNode [2 0 0]
			    scope INPUT_DATA
			    dataType "int8"
			  }
			  state {
			    id 4
			    labelString "A\\nentry: x = 1; y = x + u;"
			    chart 2
			    treeNode [2 0 0 0]
			  }
			  transition {
			    id 5
			    labelString "[u > 0]{v = u;}"
			    chart 2
			    linkNode [2 0 0]
			    dst {
			      id 4
			    }
			  }
			}
			""";

	/**
	 * The state's entry action <code>x = 1; y = x + u;</code> types x as double, u as int8 and y as double; the
	 * transition's <code>v = u;</code> types v as int8.
	 */
	@Test
	void resolvesTypesOfStateActions() throws Exception {
		SimulinkModel model = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels("m.mdl",
				MODEL.getBytes(StandardCharsets.UTF_8));
		StateflowState state = (StateflowState) ((StateflowBlock) model.getSubBlocks().iterator().next()).getChart()
				.getNodes().iterator().next();
		MatlabActionTypeResolver resolver = MatlabActionTypeResolver.from(
				StateflowCheckUtils.splitStateActionsFromStateLabel(state).getFirst().getActions(), state,
				new SimulinkResolvedDataTypes());
		assertThat(List.of("x", "u", "y", "z")).map(resolver::inferDataTypeOf)
				.containsExactly("double", "int8", "double", "Unknown");
		assertThat(resolver.getRootNode().getChildren()).extracting(node -> node.getChildren().getFirst().getType())
				.containsExactly(EMatlabActionEntityType.ASSIGNMENT, EMatlabActionEntityType.ASSIGNMENT);

		StateflowTransition transition = state.getChart().getTransitions().iterator().next();
		assertThat(MatlabActionTypeResolver.from(StateflowCheckUtils.splitTransitionLabel(transition).conditionAction,
				transition, null).inferDataTypeOf("v")).isEqualTo("int8");
	}

	/**
	 * The functions of a MATLAB Function block each get a resolver; the if statement's parts are the children of
	 * one conditional; code outside the grammar fails.
	 */
	@Test
	void parsesFunctionBodiesAndControlStatements() throws Exception {
		Path path = Path.of("src/test/resources/simulink/matlab.mdl");
		SimulinkModel model = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(path.toString(),
				Files.readAllBytes(path));
		SimulinkBlock block = model.getSubBlocks().stream().filter(sub -> sub.getName().equals("Fcn")).findFirst()
				.orElseThrow();
		List<MatlabActionTypeResolver> resolvers = MatlabActionTypeResolver.fromMatlabFunctionBlock(block,
				new SimulinkResolvedDataTypes());
		assertThat(resolvers).hasSize(4);
		assertThat(resolvers.getFirst().inferDataTypeOf("s")).isEqualTo("string");

		MatlabActionAstNode conditional = new MatlabActionParser(ScannerUtils
				.getTokens("if a\n x = 1;\nelseif b\n x = [1 2]';\nelse\nend", ELanguage.MATLAB)).parse()
				.getChildren().getFirst();
		assertThat(conditional.getChildren()).extracting(MatlabActionAstNode::getType).containsExactly(
				EMatlabActionEntityType.IF, EMatlabActionEntityType.ELSEIF, EMatlabActionEntityType.ELSE);
		assertThatThrownBy(() -> new MatlabActionParser(ScannerUtils.getTokens("x = = 1", ELanguage.MATLAB)).parse())
				.isInstanceOf(MatlabActionParserException.class);
	}
}
