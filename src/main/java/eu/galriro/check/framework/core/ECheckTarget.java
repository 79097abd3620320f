package eu.galriro.check.framework.core;

/** The kinds of code a check applies to. */
public enum ECheckTarget {

	/** Code that is shipped. */
	PRODUCTION_CODE,

	/** Test code. */
	TEST_CODE
}
