/*
 * Maps ADT REST URIs ("/sap/bc/adt/...") to Melnevo paths by asking a fixed, ordered list of
 * mappers in turn. mapAdtToMelnevo derives that URI from a workspace resource's folder below
 * ".adt", resolves it through getMelnevoName, and combines the result with the server, project and
 * branch from the project's PrefixMappingRegistry.
 */
package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class AdtUriMapping {

	/**
	 * Order matters: getMelnevoName returns the first present result, so a URI accepted by several
	 * entries maps through the earliest one.
	 */
	private static final IAdtUriMapper[] ADT_URI_MAPPER = new IAdtUriMapper[] {
			new SimpleAdtUriMapper(
					"/sap/bc/adt/oo/classes/(?<name>[^/]+|/[^/]+/[^/]+|.+?=(/source/main))(/source/main)?$",
					"CLAS/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/programs/programs/(?<name>.+)/source/main", "PROG/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/programs/includes/(?<name>.+)/source/main", "PROG/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/oo/interfaces/(?<name>.+)/source/main", "INTF/%s.abap"),

			new SimpleAdtUriMapper("/sap/bc/adt/bo/behaviordefinitions/(?<name>.+)/source/main", "BDEF/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/acm/dcl/sources/(?<name>.+)/source/main", "DCLS/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/srvd/sources/(?<name>.+)/source/main", "SRVD/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/ddl/sources/(?<name>.+)/source/main", "DDLS/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/ddlx/sources/(?<name>.+)/source/main", "DDLX/%s.abap_cds"),

			new SimpleAdtUriMapper("/sap/bc/adt/ddic/tables/(?<name>.+)/source/main", "TABL/%s.abap_ddic"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/structures/(?<name>.+)/source/main", "STRU/%s.abap_ddic"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/tabletypes/(?<name>.+?)(/source/main)?$", "TTYP/%s.abap_ddic"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/domains/(?<name>.+?)(/source/main)?$", "DOMA/%s.abap_ddic"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/dataelements/(?<name>.+?)(/source/main)?$", "DTEL/%s.abap_ddic"),

			new SimpleAdtUriMapper("/sap/bc/adt/enhancements/enhoxhh/(?<name>.+)/source/main", "ENHO/%s.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/testclasses",
					"CLAS/%s/%sCCAU.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/definitions",
					"CLAS/%s/%sCCDEF.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/implementations",
					"CLAS/%s/%sCCIMP.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/macros",
					"CLAS/%s/%sCCMAC.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/localtypes",
					"CLAS/%s/%sCL.abap"),

			new AdtFugrIncludeUriMapper(), new AdtFugrModuleUriMapper(), new AdtFugrPathUriMapper() };

	/**
	 * Returns empty only when every mapper in ADT_URI_MAPPER declines the URI.
	 */
	static Optional<String> getMelnevoName(String adtRestResourceUri, IProject project) {
		for (IAdtUriMapper mapper : ADT_URI_MAPPER) {
			Optional<String> melnevoName = mapper.map(adtRestResourceUri, project);
			if (melnevoName.isPresent()) {
				return melnevoName;
			}
		}
		// we have not found a mapping for the eclipse uri to a melnevo uri
		return Optional.empty();
	}

	/**
	 * Maps a resource of an ADT project to its Melnevo resource. Its folder below the project's ".adt" folder gives
	 * the ADT URI ("/sap/bc/adt/..."); the project's mapping gives server, project and branch.
	 */
	public static MappedResource mapAdtToMelnevo(IResource resource) throws ResourceMapperException {
		IProject project = resource.getProject();
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
		// The parent folder carries the ADT path, so the resource's own file name is not part of
		// the URI.
		String folder = resource.getParent().getLocationURI().getPath();
		int adtIndex = folder.indexOf("/.adt/");
		// A null registry means the project has no Melnevo mapping. A negative index means the
		// resource does not lie below an ".adt" folder. Either case fails here, before any mapper
		// runs.
		if (registry == null || adtIndex < 0) {
			throw new ResourceMapperException("No ADT mapping for " + resource.getFullPath());
		}
		// Keeps the leading slash of "/.adt/". For example, the folder
		// "/ws/p/.adt/programs/programs/zprog" gives "/sap/bc/adt/programs/programs/zprog".
		String adtUri = "/sap/bc/adt" + folder.substring(adtIndex + "/.adt".length());
		// The form with "/source/main" is tried first because most patterns require that suffix.
		// The bare URI is the fallback for patterns without it, such as the class include mappers.
		// Only if both fail is the exception thrown.
		String melnevoName = getMelnevoName(adtUri + "/source/main", project)
				.or(() -> getMelnevoName(adtUri, project))
				.orElseThrow(() -> new ResourceMapperException("Unable to map the ADT resource " + adtUri));
		// The server is looked up by the name stored in the registry, and the branch comes from
		// the same registry.
		return new MappedResource(EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class)
				.getServer(registry.getMelnevoServer()), registry.getMelnevoProject(), melnevoName, registry.getBranch());
	}

}
