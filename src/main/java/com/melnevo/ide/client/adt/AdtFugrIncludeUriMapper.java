package com.melnevo.ide.client.adt;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/** Maps ADT URIs of function group includes to the include's Melnevo path in the function group. */
class AdtFugrIncludeUriMapper implements IAdtUriMapper {

	/** The pattern of include URIs. */
	private static final Pattern PATTERN = Pattern
			.compile("/sap/bc/adt/functions/groups/(?<fugrname>.+)/includes/(?<name>.+)/source/main");

	/** {@inheritDoc} */
	@Override
	public Optional<String> map(String adtRestResourceUri, IProject project) {
		Matcher matcher = PATTERN.matcher(adtRestResourceUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(String.format("FUGR/%s/%s.abap",
				AdtUriMappingUtils.convertFileNameToAbapName(matcher.group("fugrname")),
				AdtUriMappingUtils.convertFileNameToAbapName(matcher.group("name"))));
	}
}
