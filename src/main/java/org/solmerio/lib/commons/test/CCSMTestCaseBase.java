package org.solmerio.lib.commons.test;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/** Base class of JUnit 3 style test cases, with assertions that compare arrays to lists. */
public abstract class CCSMTestCaseBase extends TestCase {

	/** Asserts that the list holds the expected elements in the expected order. */
	protected static void assertEquals(Object[] expected, List<?> actual) {
		assertEquals(Arrays.asList(expected), actual);
	}
}
