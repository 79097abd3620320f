/*
 * Runs CheckRunner over Simulink models. These are text .mdl files under
 * src/test/resources/simulink and models written into temporary folders, including a zipped .slx
 * model and a zipped .sldd data dictionary. Findings on models are located by a block path such as
 * model/block, or by a line's source and destination, instead of a line number. Two tests swap
 * System.err for a buffer during the run and restore it in a finally block, so that what the run
 * prints there can be inspected. checkNames reduces findings to their bracketed check names, so
 * one test can compare them with every check that CheckRegistry lists for ELanguage.SIMULINK.
 */
package com.melnevo.check;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the analyzer on Simulink models. */
class SimulinkAnalyzerTest {

	/** The example models. */
	private static final Path MODELS = Path.of("src/test/resources/simulink");

	/** Returns the names of the checks that reported the findings. */
	private static Set<String> checkNames(List<String> findings) {
		// Matches the first ": [name] " in a finding; the name runs up to the closing bracket. For
		// "m.mdl:bad/Ground:1->null: [Unconnected line] Unconnected line" the group is
		// "Unconnected line". The colons in the location are skipped because none of them is
		// followed by " [".
		Pattern checkName = Pattern.compile(": \\[([^\\]]+)\\] ");
		// Findings without a bracketed name are dropped by the filter, and the set merges names
		// that repeat.
		return findings.stream().map(checkName::matcher).filter(Matcher::find).map(matcher -> matcher.group(1))
				.collect(Collectors.toSet());
	}

	/**
	 * The clean model gets no finding; the bad models get findings of every Simulink check, and no check fails
	 * on them.
	 */
	@Test
	void reportsEverySimulinkCheckOnTheBadModelsAndNothingOnTheCleanModel() throws Exception {
		// One runner serves the clean model and the three bad ones.
		CheckRunner runner = new CheckRunner(null, null);
		// clean.mdl alone must give no finding at all.
		assertThat(runner.analyze(List.of(MODELS.resolve("clean.mdl")))).isEmpty();

		// The original stream is kept so the finally block can restore it even if analyze throws;
		// otherwise later output would keep going into this buffer.
		PrintStream standardError = System.err;
		ByteArrayOutputStream problems = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once, and UTF-8 matches the decoding
		// below.
		System.setErr(new PrintStream(problems, true, StandardCharsets.UTF_8));
		List<String> findings;
		try {
			// The three bad models are analyzed together so that, between them, each Simulink
			// check can fire.
			findings = runner.analyze(List.of(MODELS.resolve("bad.mdl"), MODELS.resolve("_layout.mdl"),
					MODELS.resolve("matlab.mdl")));
		} finally {
			System.setErr(standardError);
		}
		// Any "failed" text on the error stream counts against the run, so every check must
		// complete on these models.
		assertThat(problems.toString(StandardCharsets.UTF_8)).doesNotContain("failed");
		// Collects the names of all registered checks that list Simulink among their languages.
		Set<String> simulinkChecks = CheckRegistry.getInstance().getChecksInfos().stream()
				.filter(check -> check.getSupportedLanguages().contains(ELanguage.SIMULINK)).map(CheckInfo::getName)
				.collect(Collectors.toSet());
		// Set equality means every Simulink check fired and no other check did.
		assertThat(checkNames(findings)).isEqualTo(simulinkChecks);
		// A block finding is located at model/block, such as bad/GotoSpeed. The line finding is
		// located at Ground's port 1, with null standing where its destination would be.
		assertThat(findings).contains(
				MODELS.resolve("bad.mdl") + ":bad/GotoSpeed: [Scope of Goto and From blocks] Goto block parameter "
						+ "*tag visibility* shall be set to `Local` but is GLOBAL",
				MODELS.resolve("bad.mdl") + ":bad/Ground:1->null: [Unconnected line] Unconnected line");
	}

	/**
	 * A data dictionary file is analyzed on its own: its badly named parameter entry is reported at the entry, the
	 * model using it gets no finding for it, and the checks that read a model stay silent on the dictionary.
	 */
	@Test
	void reportsDataDictionaryEntriesInTheDictionary(@TempDir Path folder) throws Exception {
		// An .sldd is written as a zip with one XML part that holds one Simulink.Parameter entry,
		// k__amp, which contains a double underscore.
		Path dictionary = folder.resolve("data.sldd");
		// Closing the zip in try-with-resources writes its directory before the runner opens the
		// file.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dictionary))) {
			zip.putNextEntry(new ZipEntry("data/design.xml"));
			zip.write(("<DesignData><Entry Name=\"k__amp\" Class=\"Simulink.Parameter\" Value=\"2\"/>"
					+ "</DesignData>").getBytes(StandardCharsets.UTF_8));
		}
		// The model names the dictionary and uses k__amp as its Gain, so the parameter is
		// referenced from the model but defined only in the dictionary.
		Files.writeString(folder.resolve("amp.mdl"), """
				Model {
				  Name "amp"
				  DataDictionary "data.sldd"
				  System {
				    Name "amp"
				    Block {
				      BlockType Gain
				      Name "Gain"
				      Gain "k__amp"
				    }
				  }
				}
				""");
		PrintStream standardError = System.err;
		ByteArrayOutputStream problems = new ByteArrayOutputStream();
		System.setErr(new PrintStream(problems, true, StandardCharsets.UTF_8));
		List<String> findings;
		try {
			// Analyzing the folder reaches both data.sldd and amp.mdl.
			findings = new CheckRunner(null, null).analyze(List.of(folder));
		} finally {
			System.setErr(standardError);
		}
		// This is stricter than the test above: the error stream must stay fully empty, so no
		// check may print anything when handed the dictionary.
		assertThat(problems.toString(StandardCharsets.UTF_8)).isEmpty();
		// Of all findings that mention k__amp, exactly one may remain, located at the dictionary
		// file and entry name rather than at the model's Gain block.
		assertThat(findings.stream().filter(finding -> finding.contains("k__amp"))).containsExactly(dictionary
				+ ":k__amp: [Usable characters for parameter names] Simulink parameter name `k__amp` contains "
				+ "consecutive underscores");
	}

	/**
	 * A zipped XML model: systems in their own parts, line ends given by block SIDs, a Stateflow chart, a MATLAB
	 * Function block whose script is nested in its state's <code>eml</code> element.
	 */
	@Test
	void readsSlxModels(@TempDir Path folder) throws Exception {
		// The .slx is built from four zip parts: the block diagram pointing at the root system,
		// the root system, an empty subsystem shared by two blocks, and the Stateflow XML.
		Path model = folder.resolve("tiny.slx");
		// Map.of has no fixed iteration order, so the parts are written to the zip in no set order
		// and the reader is exercised that way.
		Map<String, String> parts = Map.of("simulink/blockdiagram.xml",
				"<ModelInformation><Model Name=\"tiny\"><System Ref=\"system_root\"/></Model></ModelInformation>",
				"simulink/systems/system_root.xml", """
						<System>
						  <Block BlockType="Step" Name="Step" SID="1"><P Name="Ports">[0, 1]</P></Block>
						  <Block BlockType="SubSystem" Name="Chart" SID="2"><P Name="MaskType">Stateflow</P>
						    <P Name="ShowPortLabels">on</P><System Ref="system_2"/></Block>
						  <Block BlockType="SubSystem" Name="Fcn" SID="3"><P Name="SFBlockType">MATLAB Function</P>
						    <System Ref="system_2"/></Block>
						  <Line><P Name="Src">1#out:1</P></Line>
						</System>""", "simulink/systems/system_2.xml", "<System/>", "simulink/stateflow.xml", """
						<Stateflow><machine id="1"><Children><chart id="2"><P Name="name">Chart</P>
						  <P Name="disableImplicitCasting">1</P><Children>
						  <state SSID="1"><P Name="labelString">A</P></state>
						  <transition SSID="2"><P Name="labelString">/{x = 1;}</P><dst><P Name="SSID">1</P></dst></transition>
						</Children></chart>
						<chart id="3"><P Name="name">Fcn</P><Children><state SSID="1"><P Name="type">FUNC_STATE</P>
						  <eml><P Name="script">function y = f(u)
						  y = 'text';
						end</P></eml></state></Children></chart></Children></machine></Stateflow>""");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(model))) {
			for (Map.Entry<String, String> part : parts.entrySet()) {
				zip.putNextEntry(new ZipEntry(part.getKey()));
				zip.write(part.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		// The line source 1#out:1 names SID 1, the Step block, and has no destination, which gives
		// Step:1->null. The chart's transition label /{x = 1;} carries an action after the slash.
		// The Fcn chart's script assigns 'text' on its second line, which the string finding
		// reports.
		assertThat(new CheckRunner(null, null).analyze(List.of(model))).contains(
				model + ":tiny/Step:1->null: [Unconnected line] Unconnected line",
				model + ":tiny/Chart/transition 2:2 /{x = 1;}: [Condition actions and transition actions in Stateflow] "
						+ "Use of a transition action in a Stateflow transition",
				model + ":tiny/Fcn: [Don't use string in Matlab Function Blocks] String literal in Matlab function "
						+ "block (first in line 2)");
	}

	/** A Merge block fed back through a subsystem: the sample time search stops at the loop. */
	@Test
	void findsSampleTimesInLoopsThroughSubsystems(@TempDir Path folder) throws Exception {
		// The model forms a loop: Merge M takes S's output and C's output and feeds S's input, and
		// inside S the In block connects straight to Out.
		Path model = folder.resolve("loop.mdl");
		// The block defaults give every block an inherited sample time of -1, and only C sets 0.1.
		// Finding M's input sample times therefore means tracing through S and back to M.
		Files.writeString(model, """
				Model {
				  UnderspecifiedInitializationDetection "Classic"
				  BlockDefaults {
				    SampleTime "-1"
				  }
				  System {
				    Name "loop"
				    Block {
				      BlockType SubSystem
				      Name "S"
				      System {
				        Block {
				          BlockType Inport
				          Name "In"
				        }
				        Block {
				          BlockType Outport
				          Name "Out"
				        }
				        Line {
				          SrcBlock "In"
				          SrcPort 1
				          DstBlock "Out"
				          DstPort 1
				        }
				      }
				    }
				    Block {
				      BlockType Merge
				      Name "M"
				      InitialOutput "0"
				      AllowUnequalInputPortWidths "off"
				    }
				    Block {
				      BlockType Constant
				      Name "C"
				      SampleTime "0.1"
				    }
				    Line {
				      SrcBlock "S"
				      SrcPort 1
				      DstBlock "M"
				      DstPort 1
				    }
				    Line {
				      SrcBlock "C"
				      SrcPort 1
				      DstBlock "M"
				      DstPort 2
				    }
				    Line {
				      SrcBlock "M"
				      SrcPort 1
				      DstBlock "S"
				      DstPort 1
				    }
				  }
				}
				""");
		// The run-time diagnostic finding must appear, and no finding may end in "different sample
		// times.", so the search around the loop has to stop without reporting a mismatch.
		assertThat(new CheckRunner(null, null).analyze(List.of(model)))
				.contains(model + ":loop: [Usage of Merge blocks] The run-time diagnostic setting is incorrect for this "
						+ "model.")
				.noneMatch(finding -> finding.endsWith("different sample times."));
	}

	/** Calls of functions that the MATLAB Function block does not declare (here abs) add no call level. */
	@Test
	void countsOnlyDeclaredFunctionsAsCallLevels(@TempDir Path folder) throws Exception {
		// The script declares four functions, main, f, g and h, each calling the next; g also
		// calls abs, which the script does not declare.
		Path model = folder.resolve("calls.mdl");
		// The doubled backslashes put the two characters \n into the file, so the script's lines
		// sit inside one .mdl value that is split over two quoted strings.
		Files.writeString(model, """
				Model {
				  System {
				    Name "calls"
				    Block {
				      BlockType SubSystem
				      Name "Fcn"
				    }
				  }
				}
				Stateflow {
				  machine {
				    id 1
				  }
				  chart {
				    id 2
				    name "Fcn"
				  }
				  state {
				    id 3
				    chart 2
				    treeNode [2 0 0 0]
				    eml {
				      script "function y = main(u)\\n y = f(u);\\nend\\nfunction r = f(v)\\n r = g(v);\\nend\\n"
				        "function r = g(v)\\n r = abs(h(v));\\nend\\nfunction r = h(v)\\n r = v;\\nend\\n"
				    }
				  }
				}
				""");
		// If abs counted as a level, h(v) nested inside abs(...) would give main->f->g->abs->h,
		// depth 5; skipping it gives depth 4.
		assertThat(new CheckRunner(null, null).analyze(List.of(model)))
				.contains(model + ":calls/Fcn: [Number of called function levels] Function call depth 4 with stack "
						+ "main->f->g->h");
	}

	/** A call of the <code>ml</code> function in a state label is a MATLAB command in Stateflow. */
	@Test
	void reportsMlFunctionCallsInStateflow(@TempDir Path folder) throws Exception {
		// The state belongs to chart 2, named Chart like the subsystem block, and its entry action
		// calls ml('sin(1)').
		Path model = folder.resolve("ml.mdl");
		Files.writeString(model, """
				Model {
				  System {
				    Name "ml"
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
				  state {
				    id 3
				    labelString "On\\nentry: x = ml('sin(1)');"
				    chart 2
				    treeNode [2 0 0 0]
				    type OR_STATE
				  }
				}
				""");
		// The finding is located at the Chart block's path, not at the state.
		assertThat(new CheckRunner(null, null).analyze(List.of(model)))
				.contains(model + ":ml/Chart: [MATLAB commands in Stateflow blocks] MATLAB command inside stateflow block");
	}
}
