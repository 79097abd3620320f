package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;

import org.eclipse.core.resources.IProject;

/** An Eclipse project as the plug-in's common code sees it. */
public class EclipseProject implements IIDEProject {

	/** The project. */
	private final IProject project;

	/** Constructor. */
	public EclipseProject(IProject project) {
		this.project = project;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return project.getName();
	}

	/** {@inheritDoc} */
	@Override
	public IPhysicalResource getRootDirectory() {
		return new EclipseResource(project);
	}

	/** {@inheritDoc} */
	@Override
	public IProject getProject() {
		return project;
	}
}
