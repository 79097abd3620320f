/*
 * Answers two questions about a resource reference through the Eclipse APIs: which workspace
 * project holds that location, and what the file's text is. Neither method throws; a location
 * outside the workspace or an unreadable file gives an empty result.
 */
package com.melnevo.ide.eclipse.plugin;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.eclipse.model.EclipseProject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** Resolves resource references to the resources of the Eclipse workspace. */
public class EclipseResourceResolutionService implements IResourceResolutionService {

	/** {@inheritDoc} */
	@Override
	public Optional<IIDEProject> getContainingProject(ResourceReference resource) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource[] resources = resource.isFile() ? root.findFilesForLocationURI(resource.toUri())
				: root.findContainersForLocationURI(resource.toUri());
		// Several workspace resources can share one location, for instance through linked folders;
		// the first one with a project wins.
		return Arrays.stream(resources).map(IResource::getProject).filter(project -> project != null)
				.findFirst().map(EclipseProject::new);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> readContents(ResourceReference resource) {
		try (InputStream input = EFS.getStore(resource.toUri()).openInputStream(EFS.NONE, null)) {
			// The whole file is read into memory and decoded as UTF-8, whatever its actual
			// encoding.
			return Optional.of(new String(input.readAllBytes(), StandardCharsets.UTF_8));
		} catch (CoreException | IOException e) {
			// Any failure to open or read the file is swallowed and shows only as an empty result.
			return Optional.empty();
		}
	}
}
