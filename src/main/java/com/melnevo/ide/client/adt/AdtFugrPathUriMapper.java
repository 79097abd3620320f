package com.melnevo.ide.client.adt;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/** Maps ADT URIs of function groups to the Melnevo path of the group's main program "SAPL&lt;name&gt;". */
class AdtFugrPathUriMapper implements IAdtUriMapper {

	/** The pattern of function group URIs. */
	private static final Pattern PATTERN = Pattern.compile("/sap/bc/adt/functions/groups/(?<name>[^/]+)(/source/main)?");

	/** {@inheritDoc} */
	@Override
	public Optional<String> map(String adtRestResourceUri, IProject project) {
		Matcher matcher = PATTERN.matcher(adtRestResourceUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		String abapName = AdtUriMappingUtils.convertFileNameToAbapName(matcher.group("name"));
		return Optional.of(String.format("FUGR/%s/%s.abap", abapName,
				AdtUriMappingUtils.getFunctionGroupNameWithPrefix(abapName, "SAPL")));
	}
}
