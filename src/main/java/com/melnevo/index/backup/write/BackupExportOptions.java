package com.melnevo.index.backup.write;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;

/** What a backup export writes, and where to. */
public class BackupExportOptions implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The URI of the target the backup is written to. */
	private String backupTarget;

	/** The internal ids of the projects whose data the backup holds besides the global data. */
	private List<String> includedProjects = new ArrayList<>();

	/** The rules for the projects' external uploads. */
	private List<ExternalUploadExportOption> externalUploadExportOptions = new ArrayList<>();

	/** For deserialization. */
	protected BackupExportOptions() {
	}

	/** Creates the options for the given target and projects. */
	public BackupExportOptions(String backupTarget, List<String> includedProjects) {
		this.backupTarget = backupTarget;
		this.includedProjects = new ArrayList<>(includedProjects);
	}

	/** Returns the URI of the target the backup is written to. */
	public String getBackupTarget() {
		return backupTarget;
	}

	/** Returns the projects whose data the backup holds. */
	public List<IProjectId> getAllIncludedProjects() {
		return includedProjects.stream().<IProjectId> map(InternalProjectId::new).toList();
	}

	/** Returns the rules for the projects' external uploads; rules may be added. */
	public List<ExternalUploadExportOption> getExternalUploadExportOptions() {
		return externalUploadExportOptions;
	}
}
