package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for switch statements of the C-like shallow parsers, whose case and default labels are siblings of the
 * statements they label.
 */
public final class SwitchStatementUtils {

	/** The names of the fall-through attributes. */
	private static final Set<String> FALL_THROUGH_NAMES = Set.of("fallthrough", "__fallthrough__");

	/** Hidden constructor. */
	private SwitchStatementUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the entity is a switch statement. */
	public static boolean isSwitch(ShallowEntity entity) {
		return isStatement(entity, "switch");
	}

	/** Returns whether the entity is a case or default label. */
	public static boolean isCaseOrDefault(ShallowEntity entity) {
		return isStatement(entity, "case") || isDefault(entity);
	}

	/** Returns whether the entity is a default label. */
	public static boolean isDefault(ShallowEntity entity) {
		return isStatement(entity, "default");
	}

	/**
	 * Returns whether the statement in the section of the given case or default label is a fall-through attribute,
	 * e.g. <code>[[fallthrough]];</code> or <code>__attribute__((fallthrough));</code>.
	 */
	public static boolean isFallThroughAttribute(ICheckContext context, ShallowEntity caseOrDefault,
			ShallowEntity statement) {
		return isStatement(statement, "empty statement")
				&& statement.ownStartTokens().stream().map(IToken::getText).anyMatch(FALL_THROUGH_NAMES::contains);
	}

	/** Returns whether the entity is a statement of the given subtype. */
	private static boolean isStatement(ShallowEntity entity, String subtype) {
		return entity.getType() == EShallowEntityType.STATEMENT && subtype.equals(entity.getSubtype());
	}
}
