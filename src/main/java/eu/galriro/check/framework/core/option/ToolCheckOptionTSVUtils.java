package eu.galriro.check.framework.core.option;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Util class providing methods to read tool check options from a tsv file as well as to write check mappings to a tsv
 * file.
 */
public class ToolCheckOptionTSVUtils {

	/**
	 * Expected file header
	 */
	public static final String TSV_FILE_HEADER = "Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value";

	/**
	 * Read tool options from the specified file
	 */
	public static List<ToolCheckOption> readToolOptionsFromTsv(Resource optionTsvResource) {

		List<String> lines = getLines(optionTsvResource);

		List<ToolCheckOption> checkOptions = new ArrayList<>();

		for (String line : lines) {
			// Blank or whitespace-only lines are skipped anywhere in the file.
			if (line.trim().isEmpty()) {
				continue;
			}

			ToolCheckOption checkOption = buildCheckOptionFromLine(optionTsvResource, line);

			checkOptions.add(checkOption);
		}

		return checkOptions;
	}

	/**
	 * Read tool options from the specified file and return it as a multimap from check id to the
	 * {@link ToolCheckOption}s of this check.
	 */
	public static @NonNull Multimap<String, ToolCheckOption> readToolOptionsFromTsvByFullID(Resource optionTsvResource)
			throws IllegalArgumentException {
		List<ToolCheckOption> options = readToolOptionsFromTsv(optionTsvResource);

		// A check ID with several options keeps all of them under one key, in file order.
		return Multimaps.index(options, option -> option.checkId);
	}

	private static List<String> getLines(Resource optionTsvResource) {
		List<String> lines = optionTsvResource.getLines();

		// The first line must equal the header exactly; an empty resource passes and yields no
		// options.
		CCSMAssert.isTrue(lines.isEmpty() || lines.get(0).equals(TSV_FILE_HEADER),
				"TSV file header of check options file is not as expected");

		// remove header line
		if (!lines.isEmpty()) {
			lines.remove(0);
		}

		return lines;
	}

	private static @NonNull ToolCheckOption buildCheckOptionFromLine(Resource optionTsvResource, String line)
			throws IllegalArgumentException {
		// String.split drops trailing empty strings, so a line whose default value column is empty
		// yields only 5 parts; this is why 5 parts are accepted.
		String[] parts = line.split("\t");

		CCSMAssert.isTrue(parts.length == 5 || parts.length == 6, () -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("")
				+ "\" in " + optionTsvResource.getPath() + " is not formatted correctly.\n" + "It must have "
				+ "5 or 6" + " elements separated by tabs: " + TSV_FILE_HEADER + "\nDefault Value can be empty.");
		String checkId = parts[0].trim();
		String optionId = parts[1].trim();
		String readableName = parts[2].trim();
		String description = parts[3].trim();
		EToolCheckOptionType type = EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class,
				parts[4].trim());
		CCSMAssert.isNotNull(type,
				optionTsvResource.getPath() + " contains an unsupported option type " + parts[4].trim() + ".");
		String defaultValue = null;
		// Without a sixth column the default stays null; a sixth column of only spaces becomes an
		// empty string.
		if (parts.length == 6) {
			defaultValue = parts[5].trim();
		}

		// Create a tool check option object
		return new ToolCheckOption(checkId, optionId, readableName, description, type, defaultValue);
	}

	/**
	 * Write check mappings to specified file
	 */
	public static void writeToFile(File file, List<CheckMapping> mappings) throws IOException {
		// Create a list of the check mappings, sorted by check id, with header line
		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL");

		// Sort mappings by checkid
		Comparator<CheckMapping> mappingComparator = Comparator.comparing(c -> c.checkId);

		// The sorted stream is stable, so mappings with equal check IDs keep their input order.
		sortedTSVEntries
				.addAll(mappings.stream().sorted(mappingComparator).map(ToolCheckOptionTSVUtils::buildTSVEntry)
						.collect(Collectors.toList()));

		// Finally write to the specified file
		FileSystemUtils.writeLines(file, sortedTSVEntries);
	}

	/**
	 * Creates a TSV string for a single CheckMapping.
	 */
	private static String buildTSVEntry(CheckMapping mapping) {
		// A null enablement is written as "IGNORED" so the column is never empty.
		String defaultEnablement = CheckMappingAndCheckOptionTSVUtils.IGNORED_ENABLEMENT;
		if (mapping.defaultEnablement != null) {
			defaultEnablement = String.valueOf(mapping.defaultEnablement);
		}
		// Column order must match the header written in writeToFile; other null fields appear as
		// "null".
		return mapping.checkId + "\t" + mapping.readableCheckName + "\t" + mapping.category + "\t" + mapping.group
				+ "\t" + defaultEnablement + "\t" + mapping.comments + "\t" + mapping.upstreamURL;
	}
}
