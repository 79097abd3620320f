package eu.galriro.check.framework.core.option;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility class for converting check mappings and check options to and from TSV files. */
public final class CheckMappingAndCheckOptionTSVUtils {

	/** Constant used for read and write to denote ignored check mappings. */
	public static final String IGNORED_ENABLEMENT = "IGNORED";

	/** Char used in the default enablement to separate the optional feature toggle id. */
	private static final char ENABLEMENT_FEATURE_TOGGLE_SEPARATOR = '?';

	/** Char used in the default enablement to separate the optional auto enablement argument. */
	private static final char ENABLEMENT_AUTO_SEPARATOR = '!';

	/** Writes out the given check options to the given file. */
	public static void writeCheckOptionsToFile(Path path, List<ToolCheckOption> options) throws IOException {
		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add(ToolCheckOptionTSVUtils.TSV_FILE_HEADER);
		// Sorting by natural ordering keeps the written file stable regardless of input order.
		sortedTSVEntries.addAll(options.stream().sorted(ToolCheckOption::compareTo)
				.map(CheckMappingAndCheckOptionTSVUtils::buildCheckOptionTSVEntry).toList());
		FileSystemUtils.writeLines(path, sortedTSVEntries, StandardCharsets.UTF_8);
	}

	/** Returns the TSV entry for the given check options. */
	private static String buildCheckOptionTSVEntry(ToolCheckOption option) {
		String defaultValue = "";
		if (option.getDefaultValue() != null) {
			defaultValue = option.getDefaultValue();
			if (option.type == EToolCheckOptionType.MULTILINE_STRING) {
				defaultValue = StringUtils.escapeChars(defaultValue, StringUtils.ESCAPE_NEWLINE);
			}
		}
		return option.checkId + "\t" + option.optionId + "\t" + option.getReadableName() + "\t"
				+ option.getDescription() + "\t" + option.type + "\t" + defaultValue;
	}

	/** Reads the check options from a TSV file. The first line in the file must be a header. */
	public static Set<ToolCheckOption> readCheckOptionsFromTsv(Resource resource) {
		// The TreeSet orders options by their natural ordering. An option that compares equal to
		// one already present is not added, so the first such row wins.
		Set<ToolCheckOption> checkOptions = new TreeSet<>();
		List<String> lines = resource.getLines();

		CCSMAssert.isTrue(
				lines.isEmpty() || lines.getFirst().equals(ToolCheckOptionTSVUtils.TSV_FILE_HEADER),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// Removes the header in place, so the loop sees only data rows and the list it was
			// given no longer holds the header.
			lines.removeFirst();
		}

		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			ToolCheckOption toolCheckOption = buildCheckOptionFromLine(resource, line);
			checkOptions.add(toolCheckOption);
		}

		return checkOptions;
	}

	/**
	 * Returns the check options given in the TSV resource, indexed by their check ID.
	 */
	public static @NonNull Multimap<String, ToolCheckOption> readCheckOptionsFromTsvByFullID(Resource resource)
			throws IllegalArgumentException {
		Set<ToolCheckOption> options = readCheckOptionsFromTsv(resource);
		// The values for each check ID keep the TreeSet's order.
		return Multimaps.index(options, o -> o.checkId);
	}

	/** Builds a @{@link ToolCheckOption} from the given line. */
	private static @NonNull ToolCheckOption buildCheckOptionFromLine(Resource resource, String line)
			throws IllegalArgumentException {
		String[] parts = line.split("\t");
		// String.split drops trailing empty strings, so a line ending in a tab with an empty
		// default value splits into 5 parts, not 6. For example, "c\to\tn\td\tSTRING\t" yields 5
		// parts.
		CCSMAssert.isTrue(parts.length == 5 || parts.length == 6,
				() -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in "
						+ resource.getPath() + " is not formatted correctly.\nIt must have 5 or 6 elements separated by"
						+ " tabs: " + ToolCheckOptionTSVUtils.TSV_FILE_HEADER
						+ "\nDefault Value can be empty.");

		String checkId = parts[0].strip();
		// The ID is stripped before the check, so a whitespace-only ID is rejected as empty.
		CCSMAssert.isNotEmpty(checkId, "Check ID must not be empty");
		String optionId = parts[1].strip();
		CCSMAssert.isNotEmpty(optionId, "Option ID must not be empty");
		String readableName = parts[2].strip();
		String description = parts[3].strip();
		// The type name is matched ignoring case. An unknown name fails the assertion below.
		EToolCheckOptionType type = EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class,
				parts[4].strip());
		CCSMAssert.isNotNull(type, resource.getPath() + " contains an unsupported option type "
				+ parts[4].strip() + ".");

		String defaultValue = null;
		// With only 5 parts the default stays null. The writer turns null into an empty column, so
		// null round-trips through a file.
		if (parts.length == 6) {
			defaultValue = parts[5].strip();
			if (type == EToolCheckOptionType.MULTILINE_STRING) {
				// Only multiline string defaults have escaped newlines turned back into real line
				// breaks.
				defaultValue = StringUtils.unescapeChars(defaultValue, StringUtils.ESCAPE_NEWLINE);
			}
		}
		return new ToolCheckOption(checkId, optionId, readableName, description, type, defaultValue);
	}

	/** Writes out the given check mappings to the given file. */
	public static void writeCheckMappingsToFile(Path path, Collection<CheckMapping> mappings) throws IOException {
		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget");
		// Sorting by check ID keeps the written file stable regardless of input order.
		Comparator<CheckMapping> mappingComparator = Comparator.comparing(c -> c.checkId);
		sortedTSVEntries.addAll(mappings.stream().sorted(mappingComparator)
				.map(CheckMappingAndCheckOptionTSVUtils::buildCheckMappingTSVEntry).toList());

		// force empty line at end of file
		if (!sortedTSVEntries.getLast().isEmpty()) {
			sortedTSVEntries.add("");
		}

		FileSystemUtils.writeLines(path, sortedTSVEntries, StandardCharsets.UTF_8);
	}

	/** Returns the TSV entry for the given check mapping. */
	private static String buildCheckMappingTSVEntry(CheckMapping mapping) {
		// A null effective enablement is written as IGNORED. The auto suffix is added only for
		// non-ignored mappings, e.g. "YELLOW!AUTO".
		String defaultEnablement = IGNORED_ENABLEMENT;
		if (mapping.getEffectiveDefaultEnablement() != null) {
			defaultEnablement = String.valueOf(mapping.getEffectiveDefaultEnablement());
			if (mapping.autoAllowed) {
				defaultEnablement += "" + ENABLEMENT_AUTO_SEPARATOR + EFindingEnablement.AUTO.name();
			}
		}
		if (!StringUtils.isEmpty(mapping.toggleId)) {
			defaultEnablement += "" + ENABLEMENT_FEATURE_TOGGLE_SEPARATOR + mapping.toggleId;
		}

		StringJoiner joiner = new StringJoiner("\t");
		joiner.add(mapping.checkId)
				.add(mapping.getReadableCheckName())
				.add(mapping.category)
				.add(mapping.group)
				.add(defaultEnablement);
		String checkTarget = "";
		// Targets are written only when they are not the full set. An empty Target column is read
		// back as all targets.
		if (mapping.checkTargets.size() != ECheckTarget.values().length) {
			checkTarget = mapping.checkTargets.stream().map(Enum::name).collect(Collectors.joining(","));
		}
		String comments = !StringUtils.isEmpty(mapping.comments) ? mapping.comments : "";
		String upstreamURL = !StringUtils.isEmpty(mapping.upstreamURL) ? mapping.upstreamURL : "";

		// Only as many trailing columns are written as needed. Earlier optional columns are still
		// written, even when empty, so that Target stays in the eighth position.
		if (!StringUtils.isEmpty(checkTarget)) {
			joiner.add(comments).add(upstreamURL).add(checkTarget);
		} else if (!StringUtils.isEmpty(upstreamURL)) {
			joiner.add(comments).add(upstreamURL);
		} else if (!StringUtils.isEmpty(comments)) {
			joiner.add(comments);
		}

		return joiner.toString();
	}

	/** Reads the check mappings from a TSV file. The first line in the file must be a header. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), false, false);
	}

	/** Reads the check mappings from a TSV file. The first line in the file must be a header. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource, boolean includeComments,
			boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), includeComments, includeUpstreamUrl);
	}

	/**
	 * Reads the check mappings from the TSV file at the given path. The first line in the file must be a header.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path checkMappingFilePath) throws IOException {
		return readCheckMappingsFromTsv(checkMappingFilePath, false, false);
	}

	/**
	 * Reads the check mappings from the TSV file at the given path. The first line in the file must be a header.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path checkMappingFilePath, boolean includeComments,
			boolean includeUpstreamUrl) throws IOException {
		return readCheckMappingsFromTsv(checkMappingFilePath.toString(), FileSystemUtils.readLinesUTF8(checkMappingFilePath),
				includeComments, includeUpstreamUrl);
	}

	/**
	 * Reads the check mappings from the given lines of a TSV file. The first line must be a header.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(String checkMappingFilePath, List<String> lines,
			boolean includeComments, boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(checkMappingFilePath, lines, includeComments, includeUpstreamUrl, true);
	}

	/** Reads the check mappings from a TSV file without validating the mappings against the quality model. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsvWithoutQualityModel(Resource resource) {
		return readCheckMappingsFromTsvWithoutQualityModel(resource, false, false);
	}

	/** Reads the check mappings from a TSV file without validating the mappings against the quality model. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsvWithoutQualityModel(Resource resource,
			boolean includeComments, boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), includeComments, includeUpstreamUrl,
				false);
	}

	/**
	 * Reads the check mappings from the given lines of a TSV file. The first line must be a header.
	 *
	 * @param validateQualityModel If true, the check mappings are validated against the quality model.
	 */
	private static Map<String, CheckMapping> readCheckMappingsFromTsv(String checkMappingFilePath, List<String> lines,
			boolean includeComments, boolean includeUpstreamUrl, boolean validateQualityModel) {
		Map<String, CheckMapping> configuredChecks = new HashMap<>();
		Map<String, String> groupToCategory = new HashMap<>();

		CCSMAssert.isTrue(
				lines.isEmpty()
						|| lines.getFirst().equals("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement")
						|| lines.getFirst().equals("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL")
						|| lines.getFirst().equals("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget"),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// Drops the header only after it has been checked. This modifies the list it is given,
			// which for the public overload taking lines is the caller's own list.
			lines.removeFirst();
		}

		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			CheckMapping checkMapping = buildCheckMappingFromLine(checkMappingFilePath, line, includeComments,
					includeUpstreamUrl);
			if (validateQualityModel) {
				validateAgainstQualityModel(checkMappingFilePath, checkMapping);
			}
			// A later row with the same check ID replaces the earlier mapping, but both rows are
			// still validated.
			configuredChecks.put(checkMapping.checkId, checkMapping);
			// Validation runs before the put, so the first category seen for a group is the
			// reference. A later row with a different category fails.
			validateGroupToCategoryMapping(checkMapping.group, checkMapping.category, groupToCategory);
			groupToCategory.put(checkMapping.group, checkMapping.category);
		}
		return configuredChecks;
	}

    /** Builds a @{@link CheckMapping} from the given line. */
	private static @NonNull CheckMapping buildCheckMappingFromLine(String checkMappingFilePath, String line,
			boolean includeComments, boolean includeUpstreamUrl) {
		String[] parts = splitAndValidateLine(checkMappingFilePath, line);

		String checkId = parts[0].strip();

		String readableName = parts[1].strip();
		// An empty readable name falls back to the check ID.
		if (StringUtils.isEmpty(readableName)) {
			readableName = checkId;
		}

		String category = parts[2].strip();
		String group = parts[3].strip();

		ParsedEnablement parsedEnablement = parseEnablement(parts[4].strip());

		String comment = "";
		String upstreamURL = "";
		Set<ECheckTarget> checkTargets = EnumSet.allOf(ECheckTarget.class);

		// Comments and upstream URLs are read only when requested. Otherwise they stay empty even
		// if present in the file.
		if (includeComments && parts.length >= 6) {
			comment = parts[5].strip();
		}
		if (includeUpstreamUrl && parts.length >= 7) {
			upstreamURL = parts[6].strip();
		}
		// Only a row with all 8 columns carries targets. Shorter rows keep the full default set.
		if (parts.length == 8) {
			checkTargets = parseCheckTargets(parts[7].strip());
		}

		return new CheckMapping(checkId, readableName, category, group, parsedEnablement.enablement(),
				comment, upstreamURL, parsedEnablement.autoSupport(), checkTargets, parsedEnablement.toggleId());
	}

	/** Parses the check targets from a given string. */
	private static Set<ECheckTarget> parseCheckTargets(String targetString) {
		if (StringUtils.isEmpty(targetString)) {
			return EnumSet.allOf(ECheckTarget.class);
		}

		List<String> targetNames = StringUtils.splitToList(targetString, ",");

		// ensure that empty target sets are treated as all targets
		EnumSet<ECheckTarget> checkTargets = EnumUtils.valuesOf(ECheckTarget.class, targetNames);
		// An empty result is treated as "all targets", the same as an empty column.
		if (checkTargets.isEmpty()) {
			return EnumSet.allOf(ECheckTarget.class);
		}

		return checkTargets;
	}

	/** Splits and validates the given line. */
	private static String[] splitAndValidateLine(String checkMappingFilePath, String line) {
		String[] parts = line.split("\t");
		// Because split drops trailing empty strings, a row whose optional trailing columns are
		// empty shrinks to as few as 5 parts. That is why any count from 5 to 8 is accepted.
		CCSMAssert.isTrue(parts.length >= 5 && parts.length <= 8,
				() -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in "
						+ checkMappingFilePath + " is not formatted correctly.\nIt must have 5 to 8 elements separated"
						+ " by tabs: " + "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget"
						+ "\nReadable name can be empty if the Id in tool is"
						+ " readable.");
		return parts;
	}

	/** Parses the enablement with optional toggle id and auto annotation. */
	private static ParsedEnablement parseEnablement(String enablementString) {
		String toggleId = null;
		// The toggle suffix is split off first, so '!' is only looked for in what remains. For
		// example, "RED!AUTO?t1" gives the toggle "t1", then "RED!AUTO" gives RED with auto
		// support. Both splits use the last separator.
		if (enablementString.indexOf(ENABLEMENT_FEATURE_TOGGLE_SEPARATOR) != -1 ) {
			Pair<String, String> enablementFeatureToggle = StringUtils.splitAtLast(enablementString,
					ENABLEMENT_FEATURE_TOGGLE_SEPARATOR);
			toggleId = enablementFeatureToggle.getSecond();
			enablementString = enablementFeatureToggle.getFirst();
		}

		boolean autoSupport = false;
		if (enablementString.indexOf(ENABLEMENT_AUTO_SEPARATOR) != -1) {
			Pair<String, String> enablementAutoSupport = StringUtils.splitAtLast(enablementString,
					ENABLEMENT_AUTO_SEPARATOR);
			// Any text after '!' is stripped, but only exactly "AUTO" turns on auto support.
			autoSupport = EFindingEnablement.AUTO.name().equals(enablementAutoSupport.getSecond());
			enablementString = enablementAutoSupport.getFirst();
		}

		// "IGNORED" gives a null enablement. The auto flag and toggle parsed above are still kept,
		// so "IGNORED!AUTO" is accepted.
		if (IGNORED_ENABLEMENT.equals(enablementString)) {
			return new ParsedEnablement(null, toggleId, autoSupport);
		} else {
			EFindingEnablement enablement = EnumUtils.valueOf(EFindingEnablement.class,
					enablementString);
			return new ParsedEnablement(enablement, toggleId, autoSupport);
		}
	}

	/**
	 * Asserts that the group of a non-ignored check mapping belongs to a category of the quality model and that this
	 * category matches the mapping's category.
	 */
	private static void validateAgainstQualityModel(String checkMappingFilePath, CheckMapping checkMapping) {
		// Ignored mappings and mappings guarded by this one toggle are exempt from the quality
		// model check.
		if (!checkMapping.isIgnored()
				&& !EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.getId().equals(checkMapping.toggleId)) {
			Optional<String> expectedCategory = QualityModel.EGroup.fromName(checkMapping.group)
					.flatMap(QualityModel.EGroup::getCategory)
					.map(QualityModel.ECategory::getName);

			CCSMAssert.isTrue(expectedCategory.isPresent(),
					() -> "Check " + checkMapping.checkId + " in " + checkMappingFilePath
							+ " uses the group \"" + checkMapping.group
							+ "\", which is not in a category of the quality model."
							+ " Use a group of QualityModel.EGroup.");
			// The group's category in the quality model must equal the category written in the
			// row.
			CCSMAssert.isTrue(expectedCategory.get().equals(checkMapping.category),
					() -> "Check " + checkMapping.checkId + " in " + checkMappingFilePath
							+ " uses the category \"" + checkMapping.category
							+ "\" for the group \"" + checkMapping.group
							+ "\", but the quality model puts this group in the category \""
							+ expectedCategory.get() + "\".");
		}
	}

	/** Asserts that the given group is not already assigned to a different category. */
	public static void validateGroupToCategoryMapping(String group, String category, Map<String, String> groupToCategory) {
		CCSMAssert.isTrue(!groupToCategory.containsKey(group) || groupToCategory.get(group).equals(category),
				"Contradicting group to category assignment for group " + group + ": " + category + " vs. "
						+ groupToCategory.get(group));
	}

	/** Prevent instance creation. */
	private CheckMappingAndCheckOptionTSVUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** The result of parsing the enablement string in the TSV file. */
	private record ParsedEnablement(@Nullable EFindingEnablement enablement, @Nullable String toggleId, boolean autoSupport) { }
}
