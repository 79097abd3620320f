package com.melnevo.ide.client;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.ILegacyResourceMapping;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * The Melnevo mapping of an Eclipse project, stored in the project's {@value #SETTINGS_FILE}: whether Melnevo is
 * enabled, the server's URL, the Melnevo project and branch, and the prefix mapping from a project-relative folder
 * (<code>localPrefix</code>, "" for the whole project) to a uniform path (<code>uniformPathPrefix</code>).
 */
public class PrefixMappingRegistry implements ILegacyResourceMapping {

	/** The project-relative settings file. */
	public static final String SETTINGS_FILE = ".settings/com.melnevo.ide.prefs";

	/** The project. */
	private final IProject project;

	/** The stored settings. */
	private final Properties properties;

	/** Constructor. */
	private PrefixMappingRegistry(IProject project, Properties properties) {
		this.project = project;
		this.properties = properties;
	}

	/** Returns the mapping of the project, or <code>null</code> if the project has none or it cannot be read. */
	public static PrefixMappingRegistry getInstance(IProject project) {
		if (project.getLocation() == null) {
			return null;
		}
		Path file = project.getLocation().toPath().resolve(SETTINGS_FILE);
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			return null;
		}
		return new PrefixMappingRegistry(project, properties);
	}

	/** Returns the mapping of the project, or an empty one if it has none yet. */
	public static PrefixMappingRegistry getOrCreate(IProject project) {
		PrefixMappingRegistry registry = getInstance(project);
		return registry != null ? registry : new PrefixMappingRegistry(project, new Properties());
	}

	/** Returns the stored setting, or "" if it is not set. */
	public String get(String key) {
		return properties.getProperty(key, "");
	}

	/** Sets the setting, or removes it if the value is empty; {@link #persist()} stores it. */
	public void set(String key, String value) {
		if (value.isEmpty()) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMelnevoEnabled() {
		return Boolean.parseBoolean(properties.getProperty("melnevoEnabled"));
	}

	/** {@inheritDoc} */
	@Override
	public String getMelnevoServer() {
		return properties.getProperty("melnevoServer");
	}

	/** {@inheritDoc} */
	@Override
	public String getMelnevoProject() {
		return properties.getProperty("melnevoProject");
	}

	/** Returns the branch, or <code>null</code> if none is set. */
	public String getBranch() {
		return properties.getProperty("branch");
	}

	/** Sets the branch; {@link #persist()} stores it. */
	public void setBranch(String branch) {
		properties.setProperty("branch", branch);
	}

	/** Stores the mapping in the project's settings file. */
	public void persist() {
		Path file = project.getLocation().toPath().resolve(SETTINGS_FILE);
		try (Writer writer = Files.newBufferedWriter(Files.createDirectories(file.getParent()).resolve(file.getFileName()))) {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store the Melnevo mapping of " + project.getName(), e);
		}
	}

	/** Returns the mapping as project settings. */
	public IDEProjectSettings toSettings() {
		return new IDEProjectSettings(isMelnevoEnabled(), getMelnevoServer(), getMelnevoProject(),
				properties.getProperty("localPrefix", ""), properties.getProperty("uniformPathPrefix", ""));
	}

	/** Returns the existing file of the project that the uniform path maps to, or <code>null</code>. */
	public IFile uniformPathToFile(String uniformPath) {
		IPath projectLocation = project.getLocation();
		return IIDEProjectSettingsService.resolveUniformPath(new EclipseProject(project), uniformPath, toSettings())
				.map(reference -> project.getFile(IPath.fromPath(reference.toPath()).makeRelativeTo(projectLocation)))
				.filter(IFile::exists).orElse(null);
	}

	/** Maps the resource of the project, see {@link #localToMelnevoResource(String)}. */
	public MappedResource localToMelnevoResource(IResource resource) {
		return localToMelnevoResource(resource.getProjectRelativePath().toString());
	}

	/** Maps the project-relative path on the stored branch, or returns <code>null</code> if no mapping covers it. */
	public MappedResource localToMelnevoResource(String projectRelativePath) {
		ResourceReference root = ResourceReferences.fromIResource(project).orElseThrow();
		ResourceReference local = ResourceReference.forFile(project.getLocation().toPath().resolve(projectRelativePath).toUri());
		return IIDEProjectSettingsService.getMappedResource(local, root, toSettings())
				.map(mapped -> new MappedResource(
						EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class)
								.getServer(getMelnevoServer()),
						mapped.getProjectName(), mapped.getUniformPath().toString(), getBranch()))
				.orElse(null);
	}

	/** {@inheritDoc} */
	@Override
	public ResourceMappingResult map(URI serverUrl, ResourceReference mappingRoot, String relativePath) {
		ResourceReference local = ResourceReference.forFile(mappingRoot.toPath().resolve(relativePath).toUri());
		return IIDEProjectSettingsService.getMappedResource(local, mappingRoot, toSettings())
				.map(mapped -> ResourceMappingResult.success(serverUrl, mapped.getProjectName(), mapped.getUniformPath()))
				.orElseGet(() -> ResourceMappingResult.failure(MappingProblem.noMappingFound()));
	}
}
