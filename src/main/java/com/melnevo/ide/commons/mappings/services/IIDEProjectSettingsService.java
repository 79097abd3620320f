package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;

import java.util.Optional;

import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Gives the Melnevo settings of IDE projects and maps between local resources and uniform paths by them. */
public interface IIDEProjectSettingsService {

	/** Returns the settings of the given project. */
	IDEProjectSettings getSettings(IIDEProject project);

	/**
	 * Maps the local resource below the project root to its uniform path by the settings' prefix mapping. Empty if
	 * the project has no Melnevo project or the resource lies outside the mapped folder.
	 */
	static Optional<MappedResource> getMappedResource(ResourceReference localResource, ResourceReference projectRoot,
			IDEProjectSettings settings) {
		if (settings.getMelnevoProject().isEmpty() || !localResource.isAtOrBelow(projectRoot)) {
			return Optional.empty();
		}
		String relativePath = ResourceReferenceUtils.computeRelativeUniformPath(projectRoot, localResource);
		String localPrefix = settings.getLocalPrefix();
		if (!(relativePath + "/").startsWith(localPrefix.isEmpty() ? "" : localPrefix + "/")) {
			return Optional.empty();
		}
		String rest = relativePath.substring(Math.min(localPrefix.length(), relativePath.length()));
		return Optional.of(new MappedResource(settings.getMelnevoProject().get(),
				UniformPathCompatibilityUtil.convert(settings.getUniformPathPrefix() + "/" + rest)));
	}

	/**
	 * Maps a uniform path back to the local file in the given project by the settings' prefix mapping. Empty if the
	 * path lies outside the mapped prefix.
	 */
	static Optional<ResourceReference> resolveUniformPath(IIDEProject project, String uniformPath,
			IDEProjectSettings settings) {
		String path = UniformPathCompatibilityUtil.convert(uniformPath).toString();
		String prefix = UniformPathCompatibilityUtil.convert(settings.getUniformPathPrefix()).toString();
		if (!prefix.isEmpty() && !path.equals(prefix) && !path.startsWith(prefix + "/")) {
			return Optional.empty();
		}
		String rest = path.substring(prefix.length()).replaceFirst("^/", "");
		String relativePath = settings.getLocalPrefix().isEmpty() ? rest : settings.getLocalPrefix() + "/" + rest;
		return Optional.of(ResourceReference
				.forFile(project.getRootDirectory().getPath().resolve(relativePath).normalize().toUri()));
	}
}
