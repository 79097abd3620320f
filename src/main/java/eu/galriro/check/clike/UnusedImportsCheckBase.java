package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class of checks that report imports whose name is used nowhere in the file: neither in the code of
 * the other top-level entities nor in comments (as links in documentation).
 */
public abstract class UnusedImportsCheckBase extends CheckImplementationBase {

	/** Returns whether the top-level META entity is an import. */
	protected abstract boolean isImportStatement(ShallowEntity shallowEntity);

	/** Returns the simple name that the import makes usable, or null if it makes none (a wildcard import). */
	protected abstract String getSimpleNameFromImport(ShallowEntity importEntity);

	/** Returns the fully qualified name of the import, for the finding's message. */
	protected abstract String getFullyQualifiedNameFromImport(ShallowEntity importEntity);

	/** Marks the imports used by the comment token as used (see {@link #useType(String, ListMap)}). */
	protected abstract void processComment(IToken token, ListMap<String, ShallowEntity> imports);

	/** Marks the imports used by the (non-import) top-level entity as used. */
	protected abstract void processEntity(ShallowEntity entity, ListMap<String, ShallowEntity> imports);

	/** Reports the imports that are still unused after all entities and comments were processed. */
	@Override
	public void execute() throws CheckException {
		ListMap<String, ShallowEntity> imports = new ListMap<>();
		List<ShallowEntity> rootEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		for (ShallowEntity entity : rootEntities) {
			if (isImport(entity)) {
				String simpleName = getSimpleNameFromImport(entity);
				if (simpleName != null) {
					imports.add(simpleName, entity);
				}
			}
		}
		for (ShallowEntity entity : rootEntities) {
			if (!isImport(entity)) {
				processEntity(entity, imports);
			}
		}
		for (IToken token : context.getTokens(ECodeViewOption.UNFILTERED)) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				processComment(token, imports);
			}
		}
		for (Map.Entry<String, List<ShallowEntity>> unusedImports : imports) {
			for (ShallowEntity importEntity : unusedImports.getValue()) {
				createFinding("Unused import `" + getFullyQualifiedNameFromImport(importEntity) + "`", importEntity);
			}
		}
	}

	/** Returns whether the entity is an import. */
	private boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && isImportStatement(entity);
	}

	/** Marks the imports of the given simple name as used. */
	protected static void useType(String simpleName, ListMap<String, ShallowEntity> imports) {
		imports.removeCollection(simpleName);
	}
}
