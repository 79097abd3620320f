package com.melnevo.ide.commons.model;

/** A project of the IDE. */
public interface IIDEProject {

	/** Returns the name of the project. */
	String getName();

	/** Returns the root directory of the project. */
	IPhysicalResource getRootDirectory();

	/** Returns the IDE's own object for the project. */
	Object getProject();
}
