package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Checks if usable characters are used for file names in the project.
 */
@Check(name = "Discouraged characters in file names",
	   description = "Implements MAAB ar_0001.\n\n" +
			"The name of a Simulink file needs to fulfill specific requirements:\n\n" +
			"### File names\n" +
			"Should contain only letters, digits and underscores.\n" +
			"They should not..\n" +
			"* start with an underscore\n" +
			"* end with an underscore\n" +
			"* have consecutive underscores\n\n" +
			"### File extensions\n" +
			"Should not contain any underscores\n\n" +
			"For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/simulink/mdl_gd/maab/ar_0001usablecharactersforfilenames.html).",
	   languages = ELanguage.SIMULINK,
	   parameters = {})
@RulesetMaab2019b(EMaab2019bRule.AR_0001)
public class SimulinkDiscouragedCharactersInFileNamesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// The uniform path is wrapped in a File only so its name and extension can be split.
		File file = new File(context.getUniformPath());
		String extension = FileSystemUtils.getFileExtension(file);
		if (extension == null) {
			// Without a file extension the document is likely a "virtual" one,
			// in which case we just ignore it
			return;
		}
		// Only the base name goes through the name rules; the extension has its own rule below.
		String fileName = FileSystemUtils.getFilenameWithoutExtension(file);

		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(fileName);

		// Each failed rule produces its own finding, so one file name can yield several.
		for (ESimulinkNameCheckType failedCheckType : failedChecks) {
			createFindingFromNameCheckType(failedCheckType);
		}

		// Runs even when the base name already produced findings.
		checkFileExtension(extension);
	}

	/**
	 * Create a finding based on the type of check that failed
	 */
	private void createFindingFromNameCheckType(ESimulinkNameCheckType checkType) throws CheckException {

		switch (checkType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			createFinding("File name should contain only letters, digits or underscores");
			break;
		case NAME_STARTS_WITH_NUMBER:
			createFinding("File name should not start with a digit");
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			createFinding("File name should not have consecutive underscores");
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			createFinding("File name should not start with an underscore");
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			createFinding("File name should not end with an underscore");
			break;
		// Check types without a file-name message here produce no finding.
		default:
			break;
		}

	}

	/**
	 * Checks the file extension for alphanumeric characters
	 */
	private void checkFileExtension(String extension) throws CheckException {
		// We pass allowWhiteSpaces = false because a file extension could not contain any white space
		if (!SimulinkNameChecker.isAlphanumeric(extension, false)) {
			// A single finding is raised however many characters of the extension are wrong.
			createFinding("File extension should contain only letters or digits");
		}
	}
}
