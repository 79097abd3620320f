/*
 * Reads an Eclipse project's settings from its prefix-mapping registry, giving disabled settings
 * when the project has none.
 */
package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.eclipse.model.EclipseProject;

/** Gives an Eclipse project's settings from its {@link PrefixMappingRegistry}; disabled if it has none. */
public class EclipseProjectSettingsService implements IIDEProjectSettingsService {

	/** {@inheritDoc} */
	@Override
	public IDEProjectSettings getSettings(IIDEProject project) {
		// Only EclipseProject instances work here; any other implementation fails the cast with a
		// ClassCastException.
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(((EclipseProject) project).getProject());
		if (registry == null) {
			// Disabled, with null values and empty strings for the rest.
			return new IDEProjectSettings(false, null, null, "", "");
		}
		return registry.toSettings();
	}
}
