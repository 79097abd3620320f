package com.melnevo.ide.client;

import com.melnevo.ide.client.adt.AdtUriMapping;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.LegacyConversionUtils;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Utility class to map between local resources and Melnevo resources.
 * <p>
 * NOTE: This class does <em>no</em> caching itself; the mapping is done by the {@link PrefixMappingRegistry}.
 */
public class ResourceMapper {

	/**
	 * Finds a single {@link IFile} with the given uniform path, if it exists in the same project as the given file.
	 */
	public static Optional<IFile> melnevoToLocalResourceInSameProjectAs(
			IResource other, String uniformPath) throws ResourceMapperException {
		// The lookup is limited to the project of the given resource.
		return melnevoToLocalResourceInProject(other.getProject(), uniformPath);
	}

	/**
	 * Finds a single {@link IFile} with the given uniform path in the given project.
	 */
	private static Optional<IFile> melnevoToLocalResourceInProject(
			IProject project, String uniformPath) throws ResourceMapperException {

		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
		// A missing registry is an error. An empty result means only that no file matches the
		// path.
		if (registry == null) {
			throw new ResourceMapperException("Unable to read prefix mapping from properties.");
		} else {
			IFile file = registry.uniformPathToFile(uniformPath);
			return Optional.ofNullable(file);
		}
	}

	/**
	 * Returns the proper resource mapped to a uniform path. If there is no match or none of the mappings is valid an
	 * {@link ResourceMapperException} is thrown.
	 */
	public static IFile melnevoToLocalResource(String melnevoProjectName,
			String uniformPath) throws ResourceMapperException {
		// Projects are visited in workspace order. The first accessible, enabled project with the
		// same Melnevo project name that maps the path wins.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isAccessible()) {
				PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
				if (registry != null && registry.isMelnevoEnabled() && melnevoProjectName
						.equals(registry.getMelnevoProject())) {
					IFile file = registry.uniformPathToFile(uniformPath);
					if (file != null) {
						return file;
					}
				}
			}
		}
		// Also thrown when no project matched the name at all.
		throw new ResourceMapperException("Unable to map " + uniformPath + " to a local resource.");
	}

	/**
	 * Returns the mapped Melnevo resource for a local resource. This method also tries to retrieve the branch of the
	 * resource from the source control repository and uses it if the server knows that branch.
	 */
	public static MappedResource localToMelnevoResource(IResource resource) throws ResourceMapperException {
		// Throws instead of returning null when Melnevo is disabled or no registry exists.
		PrefixMappingRegistry mappingRegistry = PrefixMappingRegistry.getInstance(resource.getProject());
		if (mappingRegistry != null && mappingRegistry.isMelnevoEnabled()) {

			// Map ADT resources
			try {
				// ADT resources are checked first. Their mapping never goes through the VCS branch
				// detection below.
				if (AdtUtils.isAdtResource(resource)) {
					return AdtUriMapping.mapAdtToMelnevo(resource);
				}
			} catch (CoreException e) {
				throw new ResourceMapperException(
						"The project " + resource.getFullPath() + " is not" + " accessible.", e);
			}

			// Map all other resources
			MappedResource mappedResource = mappingRegistry.localToMelnevoResource(resource);
			ICheckoutFactory vcsCheckoutFactory = EclipseServiceRegistry.getInstance().getService(ICheckoutFactory.class);
			// The branch from the local checkout is applied only if the server knows it. Otherwise
			// the registry branch stays.
			Optional<String> branchName = CheckoutUtils
					.getPrimaryBranch(vcsCheckoutFactory, new EclipseResource(resource));
			if (branchName.isPresent()) {
				setBranchIfAvailable(mappedResource, branchName.get());
			}
			return mappedResource;

		} else {
			throw new ResourceMapperException("Melnevo is disabled for project " + resource.getProject());
		}
	}

	/**
	 * Returns the mapped Melnevo resource for a project relative path on the given branch, or <code>null</code> if
	 * the path can not be mapped.
	 */
	public static MappedResource localToMelnevoResource(IProject project,
			String projectRelativePath, String branchName) throws ResourceMapperException {
		CCSMAssert.isNotNull(project, "Parameter 'project' must not be empty");
		CCSMAssert.isNotEmpty(projectRelativePath, "Parameter 'projectRelativePath' must not be empty");
		CCSMAssert.isNotEmpty(branchName, "Parameter 'branchName' must not be empty");

		try {
			// Throws an assertion error for ADT projects. A CoreException from the check is
			// wrapped instead.
			CCSMAssert.isFalse(AdtUtils.isAdtResource(project), "ADT projects are currently not supported!");
		} catch (CoreException e) {
			throw new ResourceMapperException("ADT projects are currently not supported.", e);
		}

		PrefixMappingRegistry mappingRegistry = PrefixMappingRegistry.getInstance(project);
		if (mappingRegistry != null && mappingRegistry.isMelnevoEnabled()) {

			MappedResource mappedResource = mappingRegistry.localToMelnevoResource(projectRelativePath);
			// Null, not an exception, when the path has no mapping.
			if (mappedResource == null) {
				return null;
			}

			// The given branch is set without checking whether the server knows it.
			mappedResource.setBranch(branchName);
			return mappedResource;
		} else {
			throw new ResourceMapperException("Melnevo is disabled for project " + project);
		}
	}

	/**
	 * Sets the given branch on the mapped resource if the server knows this branch for the selected project. Otherwise
	 * the branch of the mapped resource stays unchanged.
	 */
	private static void setBranchIfAvailable(
			MappedResource mappedResource, String branch) throws ResourceMapperException {
		try {
			NamedServerDetails serverDetails = mappedResource.getServerDetails();
			// For a disabled server nothing is requested and the branch stays unchanged.
			if (serverDetails.isEnabled()) {
				IMelnevoConnectorService connectorService = EclipseServiceRegistry.getInstance()
						.getService(IMelnevoConnectorService.class);
				Set<String> branches = connectorService
						.getBranches(LegacyConversionUtils.toCommonsNamedServerDetails(serverDetails),
								new PublicProjectId(mappedResource.getProjectName()));
				// Exact string match. A branch missing on the server leaves the mapping's branch
				// as it was.
				if (branches.contains(branch)) {
					mappedResource.setBranch(branch);
				}
			}
		} catch (ServiceCallException e) {
			// A server failure makes the whole local-to-Melnevo mapping fail, not only the
			// branch lookup.
			throw new ResourceMapperException("Unable to retrieve branch for " + mappedResource.getUniformPath()
					+ " from server: " + mappedResource.getServerDetails().getUrl(), e);
		}
	}

}
