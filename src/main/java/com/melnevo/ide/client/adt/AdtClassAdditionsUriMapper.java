package com.melnevo.ide.client.adt;

import com.google.common.base.Strings;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IProject;

/** Maps ADT URIs of class include files to their corresponding Melnevo paths. */
class AdtClassAdditionsUriMapper implements IAdtUriMapper {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final int MAX_CLASS_NAME_LENGTH = 30;
	private static final String GROUP = "name";

	private final Pattern pattern;
	private final String melnevoUriTemplate;

	/**
	 * The pattern must define a named group "name"; map reads the class name from it.
	 */
	AdtClassAdditionsUriMapper(String eclipseUriPattern, String melnevoUriTemplate) {
		this.pattern = Pattern.compile(eclipseUriPattern);
		this.melnevoUriTemplate = melnevoUriTemplate;
	}

	@Override
	public Optional<String> map(String adtRestResourceUri, IProject project) {
		LOGGER.traceEntry(null, adtRestResourceUri, project);

		Matcher matcher = pattern.matcher(adtRestResourceUri);

		if (!matcher.matches()) {
			return LOGGER.traceExit(Optional.empty());
		}

		String abapName = AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(GROUP));

		// The include file name is the class name padded with '=' up to the maximum
		// class name length, followed by the include suffix of the template
		int missingLength = MAX_CLASS_NAME_LENGTH - abapName.length();
		// For "ZCL_FOO" (7 characters) this appends 23 '=' to give 30 characters. A converted name
		// longer than 30 makes the count negative, which Strings.repeat rejects with an
		// IllegalArgumentException.
		String melnevoExtension = abapName + Strings.repeat("=", missingLength);
		// The template takes the class name first and the padded name second, e.g.
		// "CLAS/ZCL_FOO/ZCL_FOO=======================CCAU.abap".
		String melnevoPath = String.format(melnevoUriTemplate, abapName, melnevoExtension);

		return LOGGER.traceExit(Optional.of(melnevoPath));
	}

}
