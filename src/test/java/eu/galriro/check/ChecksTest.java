package eu.galriro.check;

import eu.galriro.check.framework.checktest.CheckTestBase;
import eu.galriro.check.java.NoStarImportsCheck;

/**
 * Runs the checks over the expected data in the folder <code>ChecksTest</code> beside this class (see
 * {@link org.solmerio.lib.commons.test.ExpectedResourceSource}): one subfolder per check, named after the check's
 * class, holding each case's code file and, beside it, its expected findings (<code>NAME.expected</code>) and
 * optionally the check's options (<code>NAME.parameters</code>). A case of another language or check is added as
 * data files alone.
 */
class ChecksTest extends CheckTestBase {

	/** Constructor: the checks are loaded from the class path folder of the built checks. */
	ChecksTest() {
		super(NoStarImportsCheck.class);
	}
}
