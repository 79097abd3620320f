package eu.galriro.check;

import eu.galriro.check.framework.checktest.CheckTestBase;
import eu.galriro.check.java.NoStarImportsCheck;

/**
 * Runs the checks over the expected data in the folder <code>ChecksTest</code> beside this class (see
 * {@link org.solmerio.lib.commons.test.ExpectedResourceSource}): one subfolder per check, named after the check's
 * class, holding each case's code file, its expected findings (<code>NAME.ext.expected</code>) and the files beside
 * it (environment files, a <code>.parameters</code> file with the check's options). A case of another language or
 * check is added as data files alone.
 */
class ChecksTest extends CheckTestBase {

	/** Constructor: the checks are loaded from the class path folder of the built checks. */
	ChecksTest() {
		super(NoStarImportsCheck.class);
	}
}
