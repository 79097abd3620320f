/*
 * Reports ABAP data declarations that lie in none of the allowed places. The framework selects
 * every STATEMENT and ATTRIBUTE entity with the XPath string. filterEntities then narrows them to
 * declaration subtypes. processEntity queries AbapCheckUtils for scope and inline status, and
 * stores a finding only for the declarations that remain.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check flags data declarations in functional code blocks.
 */
@Check(id = "cqse-no-data-declaration-in-functional-code-block", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoDataDeclarationInFunctionalCodeBlockCheck extends EntityCheckBase {

	/** Finding message */
	protected static final String FINDING_MESSAGE = "No data declarations in functional code blocks";

	/** Types of declarations relevant for this check. */
	private static final Set<String> DATA_DECLARATION_TYPES = CollectionUtils.asHashSet("class-data", "constants",
			"data", "field-groups", "field-symbols", "parameters", "ranges", "select-options", "statics", "types");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Both entity kinds are selected because declarations can appear as either. Telling them
		// apart is left to the subtype filter.
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		// Set.contains is an exact, case-sensitive match, so a subtype must equal one of the
		// lowercase names listed, such as "field-symbols".
		return CollectionUtils.filter(entities, e -> DATA_DECLARATION_TYPES.contains(e.getSubtype()));
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity dataDeclarationEntity) throws CheckException {
		boolean isGlobal = AbapCheckUtils.isEntityWithinGlobalScope(dataDeclarationEntity);
		boolean isLocal = AbapCheckUtils.isEntityWithinLocalValidScope(dataDeclarationEntity);
		boolean isClass = AbapCheckUtils.isEntityWithinClassScope(dataDeclarationEntity);
		boolean isInlineDeclaration = AbapCheckUtils.isInlineDataDeclaration(dataDeclarationEntity);
		// Any single true flag exempts the entity. For example, an inline declaration inside a
		// method is skipped even though the other three flags are false.
		if (isGlobal || isLocal || isClass || isInlineDeclaration) {
			return;
		}

		// The location spans the whole declaration entity rather than only its first line.
		buildFinding("Data declaration in functional code block is forbidden",
				buildLocation().forEntity(dataDeclarationEntity)).createAndStore();
	}
}
