package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/**
 * Creates a finding for standard methods which have a different signature than the
 * counterpart in {@link Object}. This includes a detection for
 * <ul>
 * <li> {@link Object#equals(Object)}
 * <li> {@link Object#hashCode()}
 * <li> {@link Object#toString()}
 * <li> {@link Comparable#compareTo(Object)}
 * </ul>
 */

@ACheck(name = "Suspicious methods",
description = "If methods are named similar to ones from Object, this might be a typing error or can lead to confusion. " +
"Those methods should be renamed.",
 groupName = "Bad practice",
 defaultEnablement = EFindingEnablement.YELLOW,
 languages = { ELanguage.JAVA },
 parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SuspiciousMethodsCheck extends EntityCheckBase {

	// The message names only the method, so detector order changes no output. The break below
	// still stops at the first detector that reports.
	private static final List<SuspiciousMethodDetector> METHOD_DETECTORS = Arrays.asList(
			new SuspiciousMethodDetector("equals", 1),
			new SuspiciousMethodDetector("hashCode", 0),
			new SuspiciousMethodDetector("toString", 0),
			new SuspiciousMethodDetector("compareTo", 1)
	);

	@Override
	protected String getXPathSelectionString() {
		// Only the subtype 'method' is selected; other subtypes such as 'static method' are not
		// checked.
		return "//METHOD[subtype('method')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		for (SuspiciousMethodDetector d : METHOD_DETECTORS) {
			if (d.isSuspicious(entity)) {
				createFindingOnFirstLine(new StringBuilder().append("Suspicious method ").append(entity.getName())
						.toString(), entity);
				break; // at most one finding per method
			}
		}
	}
}
