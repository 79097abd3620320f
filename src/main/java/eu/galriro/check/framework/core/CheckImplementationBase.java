package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Base class of all checks. A check class is annotated with {@link Check} (or {@link ACheck}) and has a public
 * no-argument constructor; the framework sets its options, its {@link #context} and calls {@link #initialize()}
 * once, then {@link #execute()} for the file of the context.
 */
public abstract class CheckImplementationBase {

	/** The context of the file the check runs on. */
	protected ICheckContext context;

	/** Prepares the check after its options are set; does nothing unless overridden. */
	public void initialize() throws CheckException {
		// nothing to prepare by default
	}

	/** Runs the check on the file of the {@link #context}, creating findings. */
	public abstract void execute() throws CheckException;

	/** Returns the code view the check works on; {@link ECodeViewOption#FILTERED} unless overridden. */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/** Returns the entities of the file that the XPath expression selects (see {@link ShallowEntityXPath}). */
	protected List<ShallowEntity> select(String xpath) throws CheckException {
		ShallowEntity root = context.getRootEntity(getCodeViewOption());
		return ShallowEntityXPath.select(xpath, root, root);
	}

	/** Returns the entities that the XPath expression selects, relative to the given entity. */
	protected List<ShallowEntity> select(ShallowEntity entity, String xpath) throws CheckException {
		return ShallowEntityXPath.select(xpath, entity, context.getRootEntity(getCodeViewOption()));
	}

	/** Creates a finding covering the entity. */
	protected void createFinding(String message, ShallowEntity entity) {
		buildFinding(message, buildLocation().forEntity(entity)).createAndStore();
	}

	/** Creates a finding on the entity's first line. */
	protected void createFindingOnFirstLine(String message, ShallowEntity entity) {
		buildFinding(message, buildLocation().forEntityFirstLine(entity)).createAndStore();
	}

	/** Creates a finding covering the token. */
	protected void createFinding(String message, IToken token) {
		buildFinding(message, buildLocation().forToken(token)).createAndStore();
	}

	/** Creates a finding from the start of the first to the end of the last token. */
	protected void createFinding(String message, IToken firstToken, IToken lastToken) {
		buildFinding(message, buildLocation().betweenTokens(firstToken, lastToken)).createAndStore();
	}

	/** Creates a finding covering the given lines (1-based, inclusive). */
	protected void createFinding(String message, int startLine, int endLine) {
		buildFinding(message, buildLocation().forLines(startLine, endLine)).createAndStore();
	}

	/** Creates one finding per location, each linked to the others as siblings. */
	protected void createFindingsAndLinkAsSiblings(String message, List<? extends ElementLocation> locations,
			@Nullable FindingPropertyList properties) {
		for (ElementLocation location : locations) {
			List<ElementLocation> siblings = new ArrayList<>(locations);
			siblings.remove(location);
			FindingBuilder builder = buildFinding(message, location).addSiblingLocations(siblings);
			if (properties != null) {
				builder.addFindingProperties(properties);
			}
			builder.createAndStore();
		}
	}

	/** Starts a finding with the given message at the given location. */
	protected FindingBuilder buildFinding(String message, ElementLocation location) {
		return context.buildFinding(message, location);
	}

	/** Starts a finding at the given location; if it is empty, the builder creates no finding. */
	protected FindingBuilder buildFinding(String message, Optional<? extends ElementLocation> location) {
		return context.buildFinding(message, location.orElse(null));
	}

	/** Returns a builder for locations in the file. */
	protected FindingLocationBuilder buildLocation() {
		return new FindingLocationBuilder(context);
	}
}
