package org.solmerio.lib.commons.test;

import java.util.List;

import org.solmerio.lib.commons.resources.Resource;

/**
 * One case of expected test data: the resource holding the expected result, the primary test resource it belongs
 * to and all test resources beside it (the primary one included). See {@link ExpectedResourceSource}.
 */
public class ExpectedDataContainer {

	/** The resource holding the expected result. */
	private final Resource expectedResource;

	/** The test resource the expected result is about. */
	private final Resource primaryTestResource;

	/** All test resources of the case, the primary one included. */
	private final List<Resource> testResources;

	/** Constructor. */
	public ExpectedDataContainer(Resource expectedResource, Resource primaryTestResource,
			List<Resource> testResources) {
		this.expectedResource = expectedResource;
		this.primaryTestResource = primaryTestResource;
		this.testResources = testResources;
	}

	/** Returns the resource holding the expected result. */
	public Resource getExpectedResource() {
		return expectedResource;
	}

	/** Returns the test resource the expected result is about. */
	public Resource getPrimaryTestResource() {
		return primaryTestResource;
	}

	/** Returns all test resources of the case, the primary one included. */
	public List<Resource> getTestResources() {
		return testResources;
	}

	/** Returns the path of the expected resource, which names the case. */
	@Override
	public String toString() {
		return expectedResource.getPath();
	}
}
