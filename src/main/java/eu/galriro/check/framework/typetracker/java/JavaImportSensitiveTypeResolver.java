package eu.galriro.check.framework.typetracker.java;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves type names used in a Java file to fully qualified names, through the file's single-type imports
 * and otherwise its package.
 */
public class JavaImportSensitiveTypeResolver {

	/** The fully qualified names of the imported types by their simple names. */
	private final Map<String, String> importedTypes = new HashMap<>();

	/** The file's package followed by a dot; empty for the default package. */
	private String packagePrefix = "";

	/** Constructor, for the root entity of a file. */
	public JavaImportSensitiveTypeResolver(ShallowEntity rootEntity) {
		for (ShallowEntity entity : rootEntity.getChildren()) {
			if (entity.getType() != EShallowEntityType.META) {
				continue;
			}
			if ("package".equals(entity.getSubtype())) {
				packagePrefix = entity.getName() + ".";
			} else if ("import".equals(entity.getSubtype()) && !entity.getName().endsWith("*")) {
				importedTypes.put(StringUtils.getLastPart(entity.getName(), '.'), entity.getName());
			}
		}
	}

	/**
	 * Returns the fully qualified name of the type name as used in the file: an imported type (or a type
	 * nested in one) gets the import's name, another simple name the file's package; any other qualified
	 * name is taken as fully qualified.
	 */
	public String getFullyQualifiedTypeName(String typeName) {
		String firstPart = StringUtils.splitAtFirst(typeName, ".").getFirst();
		String importedType = importedTypes.get(firstPart);
		if (importedType != null) {
			return importedType + typeName.substring(firstPart.length());
		}
		if (typeName.contains(".")) {
			return typeName;
		}
		return packagePrefix + typeName;
	}
}
