package com.melnevo.ide.client.adt;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/** Maps ADT URIs whose named group "name" gives the object's name into a Melnevo path template. */
class SimpleAdtUriMapper implements IAdtUriMapper {

	/** The pattern of the ADT URI, with a named group "name". */
	private final Pattern pattern;

	/** The Melnevo path template, taking the ABAP name. */
	private final String melnevoUriTemplate;

	/** Constructor. */
	SimpleAdtUriMapper(String eclipseUriPattern, String melnevoUriTemplate) {
		this.pattern = Pattern.compile(eclipseUriPattern);
		this.melnevoUriTemplate = melnevoUriTemplate;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> map(String adtRestResourceUri, IProject project) {
		Matcher matcher = pattern.matcher(adtRestResourceUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(String.format(melnevoUriTemplate,
				AdtUriMappingUtils.convertFileNameToAbapName(matcher.group("name"))));
	}
}
