package com.melnevo.ide.commons.mappings;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.Range;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests the prefix mapping between local files and uniform paths, and the findings as markers store them. */
class ProjectMappingTest {

	/** The project's root. */
	private static final Path ROOT = Path.of("/work/shop").toAbsolutePath();

	/** Maps the project's "src/main" folder to the uniform path "core/src". */
	private static final IDEProjectSettings SETTINGS = new IDEProjectSettings(true, "http://server", "shop",
			"src/main", "core/src");

	/** Returns the reference to the project-relative file. */
	private static ResourceReference file(String relativePath) {
		return ResourceReference.forFile(ROOT.resolve(relativePath).toUri());
	}

	/** Files in the mapped folder map both ways; files outside it and unmapped uniform paths do not. */
	@Test
	void prefixMappingBothWays() {
		ResourceReference root = ResourceReference.forFolder(ROOT.toUri());
		assertThat(IIDEProjectSettingsService.getMappedResource(file("src/main/a/A.java"), root, SETTINGS).get()
				.getUniformPath()).hasToString("core/src/a/A.java");
		assertThat(IIDEProjectSettingsService.getMappedResource(file("src/mainx/A.java"), root, SETTINGS)).isEmpty();
		assertThat(IIDEProjectSettingsService.getMappedResource(file("src/A.java"), root, SETTINGS)).isEmpty();

		IIDEProject project = new IIDEProject() {

			@Override
			public String getName() {
				return "shop";
			}

			@Override
			public IPhysicalResource getRootDirectory() {
				return new IPhysicalResource() {

					@Override
					public Path getPath() {
						return ROOT;
					}

					@Override
					public boolean isFolder() {
						return true;
					}

					@Override
					public ResourceReference toReference() {
						return root;
					}

					@Override
					public Optional<IIDEProject> getIDEProject() {
						return Optional.empty();
					}
				};
			}

			@Override
			public Object getProject() {
				return ROOT;
			}
		};
		assertThat(IIDEProjectSettingsService.resolveUniformPath(project, "core/src/a/A.java", SETTINGS))
				.hasValue(file("src/main/a/A.java"));
		assertThat(IIDEProjectSettingsService.resolveUniformPath(project, "core/srcx/A.java", SETTINGS)).isEmpty();
	}

	/** A finding survives its JSON form in a marker; location strings give line ranges. */
	@Test
	void findingsAsMarkersStoreThem() throws IOException {
		Finding finding = new Finding("id1", "Do not", "No star imports", "No star imports", "", Finding.EAssessment.RED,
				null, new LineRange(3, 5), file("src/main/A.java"),
				RemoteResourceReference.forFile("server", "shop", "main", UniformPath.parse("core/src/A.java")));
		Finding read = Finding.fromJson(Finding.toJson(finding));
		assertThat(read).usingRecursiveComparison().isEqualTo(finding);

		assertThat((Object) FindingsMarkerUtils.splitLocationString(FindingsMarkerUtils.getLocationString(3, 5)))
				.isEqualTo(Range.closed(3, 5));
		assertThat((Object) FindingsMarkerUtils.splitLocationString("7")).isEqualTo(Range.closed(7, 7));
	}
}
