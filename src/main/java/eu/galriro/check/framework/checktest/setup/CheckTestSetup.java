package eu.galriro.check.framework.checktest.setup;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.checktest.CheckTestBase;
import eu.galriro.check.framework.checktest.CheckTestSubjectFile;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.ExpectedDataContainer;

/** Class encapsulating setup logic for check tests */
public class CheckTestSetup {

	/** The check that is run in this test. */
	public final CheckInfo checkInfo;

	/** The {@linkplain CheckTestSubjectFile} for the primary resource of the check test. */
	public final CheckTestSubjectFile primaryCodeFile;

	/** The options with which the check will be initialized. */
	public final Map<String, Object> testOptions;

	/** Deletions which should be applied to primaryCodeFile */
	public List<Deletion> primaryCodeFileDeletions;

	/** The metadata which will be used for the code files of this test. */
	public final List<IFileMetadata> fileMetadata;

	/**
	 * The other code files used for the test besides the file specified in {@code primaryCodeFile}, e.g. C-Files when
	 * running JavaCheckTests or additional EABL files when running ABAPCheckTests.
	 */
	public final List<CheckTestSubjectFile> environmentFiles;

	/** A string containing the expected findings for this test. */
	public final String expectedFindingsFileContent;

	/**
	 * Create a new {@link CheckTestSetup}.
	 * 
	 * @param checkInfo
	 *            The {@linkplain CheckInfo} for the {@linkplain Check} that will be run in this test.
	 * @param primaryCodeFile
	 *            The code file for which the Check will create findings.
	 * @param testOptions
	 *            The options that should be applied to the Check.
	 * @param primaryCodeFileDeletions
	 *            Deletions that should be applied to the primary code file before running the test.
	 * @param environmentFiles
	 *            Additional files for the Check, e.g. the C-Files for Java tests or any additional EABL files for ABAP
	 *            tests.
	 * @param expectedFindingsFileContent
	 *            A string containing the expected findings for this test.
	 */
	CheckTestSetup(CheckInfo checkInfo, CheckTestSubjectFile primaryCodeFile, Map<String, Object> testOptions,
			List<Deletion> primaryCodeFileDeletions, List<IFileMetadata> fileMetadata,
			List<CheckTestSubjectFile> environmentFiles, String expectedFindingsFileContent) {
		// Stores the given collections as they are; the builder later adds options and environment
		// files into these same instances.
		this.checkInfo = checkInfo;
		this.primaryCodeFile = primaryCodeFile;
		this.testOptions = testOptions;
		this.primaryCodeFileDeletions = primaryCodeFileDeletions;
		this.fileMetadata = fileMetadata;
		this.environmentFiles = environmentFiles;
		this.expectedFindingsFileContent = expectedFindingsFileContent;
	}

	/**
	 * Create a new {@linkplain CheckTestSetup} from an {@link ExpectedDataContainer}.
	 */
	public static CheckTestSetupBuilder fromExpectedDataContainer(ExpectedDataContainer expectedDataContainer,
			CheckInfo checkInfo) {
		return CheckTestSetupBuilder.fromExpectedDataContainer(expectedDataContainer, checkInfo);
	}

	/**
	 * Create a new {@linkplain CheckTestSetup} from a subject file instead of an
	 * {@link ExpectedDataContainer}.
	 */
	public static CheckTestSetupBuilder fromSubjectFile(CheckTestSubjectFile primaryResourceFile,
			Class<? extends CheckImplementationBase> checkClass, String expectedFindings) throws IOException {
		// The lookup uses only the simple class name, so the package of checkClass plays no part
		// in finding its CheckInfo.
		Map<String, CheckInfo> checkInfoBySimpleClassName = CheckTestBase.buildCheckInfoMap();
		CheckInfo checkInfo = checkInfoBySimpleClassName.get(checkClass.getSimpleName());

		// Fails here, naming the class, so the builder below never gets a null CheckInfo.
		CCSMAssert.isNotNull(checkInfo, "Did not find check implementation in class " + checkClass.getSimpleName());

		// If the subject file has no language yet, the builder derives one from its path and the
		// check's supported languages.
		return CheckTestSetupBuilder.fromSubjectFile(primaryResourceFile, checkInfo, expectedFindings);
	}

	/** Sets the deletions which should be applied to the primary code file. */
	void setPrimaryCodeFileDeletions(List<Deletion> deletions) {
		// Replaces the whole list, so deletions set by an earlier call are dropped.
		this.primaryCodeFileDeletions = deletions;
	}

}
