package eu.galriro.check.framework.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/** Builds one finding of a check and stores it in the check's context. */
public class FindingBuilder {

	/** Stores the created finding. */
	private final Consumer<DetachedFinding> store;

	/** The message. */
	private final String message;

	/** The location; <code>null</code> if it could not be determined, so that no finding is created. */
	private final @Nullable ElementLocation location;

	/** The properties added so far. */
	private final Map<String, String> properties = new LinkedHashMap<>();

	/** The locations of the sibling findings. */
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** Constructor. */
	public FindingBuilder(Consumer<DetachedFinding> store, String message, @Nullable ElementLocation location) {
		this.store = store;
		this.message = message;
		this.location = location;
	}

	/** Adds the given properties to the finding. */
	public FindingBuilder addFindingProperties(FindingPropertyList findingProperties) {
		properties.putAll(findingProperties.asMap());
		return this;
	}

	/** Links the finding to the sibling findings at the given locations. */
	public FindingBuilder addSiblingLocations(List<? extends ElementLocation> locations) {
		siblingLocations.addAll(locations);
		return this;
	}

	/** Creates the finding and stores it; does nothing if there is no location. */
	public void createAndStore() {
		if (location != null) {
			store.accept(new DetachedFinding(message, location, properties, siblingLocations));
		}
	}
}
