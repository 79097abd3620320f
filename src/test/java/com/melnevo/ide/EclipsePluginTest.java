package com.melnevo.ide;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.examples.EclipsePluginExample;
import com.melnevo.stubs.productserver.ProductServerStandIn;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

/** Tests the plug-in started by its activator in a headless Equinox workspace, against the product-server stand-in. */
class EclipsePluginTest {

	/** A file's findings become markers; its first finding's description opens; flagged tolerated, its marker goes. */
	@Test
	void findingsMarkersCheckDescriptionAndTolerated() throws Exception {
		ProductServerStandIn standIn = new ProductServerStandIn(0, "alice", "key", new PreCommitServerLimits(2, 1000),
				List.of(Path.of("examples/projects/demo")));
		standIn.start();
		try {
			@SuppressWarnings("unchecked")
			List<String> lines = (List<String>) EclipsePluginExample.run(new String[] { standIn.getUrl(), "alice",
					"key", "demo", "examples/projects/demo", "src/shop/Cart.java" }, "jobs");
			List<String> counts = lines.stream().filter(line -> line.startsWith("Findings markers of ")).toList();
			assertThat(counts).containsExactly("Findings markers of /demo/src/shop/Cart.java: 6",
					"Findings markers of /demo/src/shop/Cart.java: 5");
			assertThat(lines).contains("Workbench: create part com.melnevo.ide.eclipse.descriptors.checkDescriptions")
					.anyMatch(line -> line.startsWith("Check description part shows:\n  Call to printStackTrace()"));
		} finally {
			standIn.stop();
		}
	}
}
