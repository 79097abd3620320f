package com.melnevo.ide.eclipse.util;

import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Converts the objects of the plug-in's older client code to those of the common code. */
public final class LegacyConversionUtils {

	/** Not instantiable. */
	private LegacyConversionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the server as the common code takes it (the client code uses the same class). */
	public static NamedServerDetails toCommonsNamedServerDetails(NamedServerDetails serverDetails) {
		return serverDetails;
	}

	/** Converts the client's mapped resource, whose uniform path is a string. */
	public static com.melnevo.ide.commons.mappings.MappedResource toCommonsMappedResource(MappedResource mapped) {
		return new com.melnevo.ide.commons.mappings.MappedResource(mapped.getProjectName(),
				UniformPathCompatibilityUtil.convert(mapped.getUniformPath()));
	}
}
