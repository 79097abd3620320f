/*
 * Writes two data dictionaries and two models into a temporary folder, where the top model
 * references the sub model through a ModelReference block. It runs three global phases over both
 * models in order, then builds a CheckContext per model and asks the resolver for that model's
 * dictionaries. The top model must see the parameters of both dictionaries, and the sub model only
 * its own.
 */
package eu.galriro.check.simulink.simulink.phases;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.core.CheckContext;
import eu.galriro.check.framework.core.phase.GlobalPhaseResults;
import eu.galriro.check.framework.core.phase.SimulinkElementContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Tests finding the data dictionaries of models through the Simulink phases. */
class SimulinkCheckFileReferencesResolverTest {

	/** Writes a data dictionary with the given parameter (and a signal, which is not a parameter). */
	private static void writeDictionary(Path file, String parameter) throws Exception {
		// The dictionary is written as a zip archive with a single entry, data/design.xml, that
		// holds the entries.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("data/design.xml"));
			// The signal entry "s" must be dropped by the SimulinkParameter filter below, so only
			// the parameter name may appear in the results.
			zip.write(("<DesignData><Entry Name=\"" + parameter + "\" Class=\"Simulink.Parameter\"><Value>2</Value>"
					+ "</Entry><Entry Name=\"s\" Class=\"Simulink.Signal\"/></DesignData>").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Writes a model referencing the dictionary and the blocks given in its text. */
	private static SimulinkElementContext writeModel(Path file, String name, String dictionary, String blocks)
			throws Exception {
		// A minimal model: its name, the dictionary file name and the blocks text placed inside
		// System.
		String text = "Model {\n Name \"" + name + "\"\n DataDictionary \"" + dictionary + "\"\n System {\n" + blocks
				+ " }\n}\n";
		Files.writeString(file, text);
		// The context is built from the same text that was written to disk.
		return new SimulinkElementContext(file.toString(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A model uses its own dictionary and those of the models it references, directly or not. */
	@Test
	void findsDictionariesOfReferencedModels(@TempDir Path folder) throws Exception {
		writeDictionary(folder.resolve("top.sldd"), "K_top");
		writeDictionary(folder.resolve("sub.sldd"), "K_sub");
		List<SimulinkElementContext> files = new ArrayList<>();
		// The reference names "sub.slx", while the sub model is written as sub.mdl with Name
		// "sub"; the expected results show that it still reaches that model.
		files.add(writeModel(folder.resolve("top.mdl"), "top", "top.sldd",
				"Block {\n BlockType ModelReference\n Name \"M\"\n ModelName \"sub.slx\"\n}\n"));
		files.add(writeModel(folder.resolve("sub.mdl"), "sub", "sub.sldd", ""));
		// The phases run in this order over all files before any context is made, since each
		// CheckContext reads their results afterwards.
		GlobalPhaseResults results = new GlobalPhaseResults();
		results.run(SimulinkDataDictionaryLoadingPhase.class, files);
		results.run(SimulinkFileReferencesPhase.class, files);
		results.run(SimulinkModelBlockIdListingPhase.class, files);

		for (SimulinkElementContext file : files) {
			CheckContext context = new CheckContext(file, results);
			// Compares by identity: the first file is the top model. It expects both dictionaries'
			// parameters in any order, while the sub model expects only K_sub.
			assertThat(SimulinkUtils.getAllNamesOfDictionaryType(
					new SimulinkCheckFileReferencesResolver(context).getSimulinkDataDictionariesForModel(
							context.getSimulinkModel(), context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class)),
					SimulinkParameter.class))
					.containsExactlyInAnyOrderElementsOf(file == files.get(0) ? List.of("K_top", "K_sub") : List.of("K_sub"));
		}
	}
}
