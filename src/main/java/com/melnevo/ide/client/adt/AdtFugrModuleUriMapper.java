package com.melnevo.ide.client.adt;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IProject;

/**
 * Maps ADT URIs of function modules
 * (<tt>/sap/bc/adt/functions/groups/FUGR/fmodules/NAME/source/main</tt>) to
 * the Melnevo path of the function group include containing the module.
 */
class AdtFugrModuleUriMapper implements IAdtUriMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String NAME_GROUP = "name";
	private static final String FUGR_NAME_GROUP = "fugrname";
	private static final Pattern PATTERN = Pattern
			.compile("/sap/bc/adt/functions/groups/(?<" + FUGR_NAME_GROUP + ">.+)/fmodules/(?<" + NAME_GROUP
					+ ">.+)/source/main");
	private static final String MELNEVO_URI_TEMPLATE = "FUGR/%s/%s.abap";

	/**
	 * Group 1 is the include name, group 2 is only its optional tail, and group 3 is the comment
	 * text after the first '"'. The single character after the name stands for the statement's
	 * period.
	 */
	private static final Pattern INCLUDE_WITH_COMMENT_PATTERN = Pattern
			.compile("(?m)^\\s*INCLUDE\\s+([/a-zA-Z0-9_#$@!?äüöÄÜÖ*%]([/a-zA-Z0-9_#$@!?äüöÄÜÖ*%|-]*[/a-zA-Z0-9_#$@!?äüöÄÜÖ*%|])?)\\s*.\\s+\"(.*)");

	@Override
	public Optional<String> map(String adtRestResourceUri, IProject project) {
		LOGGER.traceEntry(null, adtRestResourceUri, project);

		Matcher adtUriMatcher = PATTERN.matcher(adtRestResourceUri);
		if (!adtUriMatcher.matches()) {
			return LOGGER.traceExit(Optional.empty());
		}

		String fugrName = adtUriMatcher.group(FUGR_NAME_GROUP);
		// The "l<fugr>uxx" include of the function group references the includes of
		// its function modules, each followed by a comment naming the module.
		String fugrUxxName = AdtUriMappingUtils.getFunctionGroupNameWithPrefixInAdt(fugrName, "l") + "uxx";
		// Slashes in namespaced group names are written as "%252f", a doubly encoded '/'. This
		// keeps them within one path segment and matches the form
		// getFunctionGroupNameWithPrefixInAdt produces.
		ResourceReference fugrUxxResource = ResourceReference
				.forFile(URI.create("semanticfs:/" + project.getName() + "/.adt/functions/groups/"
						+ fugrName.replace("/", "%252f") + "/includes/" + fugrUxxName + "/" + fugrUxxName + ".asfinc"));

		LOGGER.debug("Mapping Fugr Module {} with fugrUxx {} at {}", fugrName, fugrUxxName, fugrUxxResource);

		String fileContent = EclipseServiceRegistry.getInstance()
				.getService(IResourceResolutionService.class)
				.readContents(fugrUxxResource)
				.orElse(null);
		// An unreadable uxx include leaves no way to find the module's include, so nothing is
		// mapped.
		if (fileContent == null) {
			LOGGER.debug("Found no file content");
			return LOGGER.traceExit(Optional.empty());
		} else {
			LOGGER.debug("Found file content of length {}", fileContent.length());
		}

		// Comment keys are not case-converted, so a module only matches when its comment is
		// written in upper case.
		String includeName = adtUriMatcher.group(NAME_GROUP).toUpperCase();
		String melnevoIncludeName = getMelnevoIncludeName(fileContent, includeName);
		if (melnevoIncludeName == null) {
			LOGGER.debug("Was not able to resolve Melnevo Include Name");
			return Optional.empty();
		}

		LOGGER.debug("The resolved Melnevo Include Name is {}", melnevoIncludeName);

		// The group name is converted as well, so "/NSP/FG" becomes "!NSP!FG" in the path.
		return LOGGER.traceExit(Optional.of(String.format(MELNEVO_URI_TEMPLATE,
				AdtUriMappingUtils.convertFileNameToAbapName(fugrName), melnevoIncludeName)));
	}

	/**
	 * Resolves the Melnevo include name of the given function module by parsing
	 * the <tt>INCLUDE</tt> statements in the given content together with their
	 * trailing comments, which name the function module. Returns <code>null</code>
	 * if no matching include is found.
	 */
	@VisibleForTesting
	@Nullable String getMelnevoIncludeName(String fileContent, String originalIncludeName) {
		Matcher includeContentMatcher = INCLUDE_WITH_COMMENT_PATTERN.matcher(fileContent);

		Map<String, String> mapAbapNameToMelnevoName = new HashMap<>();
		while (includeContentMatcher.find()) {
			// Quotes are removed and whitespace trimmed so that only the module name remains as
			// the key. If two includes carry the same comment, the later one wins.
			String abapIncludeName = includeContentMatcher.group(3).replace("\"", "").trim();
			String melnevoIncludeName = includeContentMatcher.group(1).toUpperCase();
			mapAbapNameToMelnevoName.put(abapIncludeName, melnevoIncludeName);
		}

		if (!mapAbapNameToMelnevoName.containsKey(originalIncludeName)) {
			// File associated with fugr module/include could not be resolved
			return null;
		}

		return AdtUriMappingUtils.convertFileNameToAbapName(mapAbapNameToMelnevoName.get(originalIncludeName));
	}

}
