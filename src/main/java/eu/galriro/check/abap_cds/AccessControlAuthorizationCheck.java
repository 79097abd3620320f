package eu.galriro.check.abap_cds;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.jspecify.annotations.Nullable;

/**
 * Check that verifies if CDS views are correctly linked with CDS access
 * control entities and annotations.
 */
@Check(id = "cqse-access-control-authorization-check", languages = { ELanguage.ABAP,
		ELanguage.ABAP_CDS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, phases = {
				AccessControlPhase.class })
@SuppressWarnings("javadoc")
public class AccessControlAuthorizationCheck extends CheckImplementationBase {

	private static final String CHECK_VALUE = "#CHECK";
	private static final String MANDATORY_VALUE = "#MANDATORY";
	private static final Set<String> UNNECESSARY_ACCESS_CONTROL_VALUE = Set.of("#NOT_REQUIRED", "#NOT_ALLOWED");
	// Matched with Objects.equals against the entity name, so only a name that is exactly this
	// lowercase string counts.
	private static final String ANNOTATION_NAME = "accesscontrol.authorizationcheck";

	public static final String SUPPRESS_FINDINGS_OPTION_NAME = "Access control authorization - suppress findings";
	@CheckOption(name = SUPPRESS_FINDINGS_OPTION_NAME, description = "Suppresses findings for #NOT_ALLOWED and #NOT_REQUIRED annotation values, unless an access control uses the view.")
	private boolean suppressFindings = false;

	public static final String REQUIRE_MANDATORY_OPTION_NAME = "Access control authorization - require MANDATORY";
	@CheckOption(name = REQUIRE_MANDATORY_OPTION_NAME, description = "When enabled, only #MANDATORY is accepted as authorization check value. Views using #CHECK will produce findings.")
	private boolean requireMandatory = false;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// Only CDS view definitions are examined; any other file ends here without findings.
		if (!AbapCdsCheckUtils.isAbapCdsViewDefinition(context)) {
			return;
		}

		List<ShallowEntity> abstractSyntaxTree = context.getAbstractSyntaxTree(getCodeViewOption());
		List<AnnotatedView> allViews = getViews(abstractSyntaxTree);

		for (AnnotatedView view : allViews) {
			checkViewForFinding(view.viewEntity(), view.accessControlAnnotationEntity());
		}
	}

	/**
	 * Creates a finding if there is an inconsistency between usage in an access
	 * control and value of the annotation
	 */
	private void checkViewForFinding(ShallowEntity entity, ShallowEntity viewAnnotation) {
		// Null covers both a missing annotation and a value that is not one of the four recognised
		// ones, so an unrecognised value is reported as a missing annotation.
		String annotationValue = determineAnnotationValue(viewAnnotation);
		boolean isUsedInAccessControl = isUsedInAccessControl(entity);
		if (annotationValue == null) {
			reportMissingAnnotation(entity, isUsedInAccessControl);
		} else if (CHECK_VALUE.equals(annotationValue) || MANDATORY_VALUE.equals(annotationValue)) {
			reportRequiredAccessControlValue(entity, annotationValue, isUsedInAccessControl);
		} else if (UNNECESSARY_ACCESS_CONTROL_VALUE.contains(annotationValue)) {
			reportUnnecessaryAccessControlValue(entity, annotationValue, isUsedInAccessControl);
		}
	}

	/** Reports finding for a missing annotation (null). */
	private void reportMissingAnnotation(ShallowEntity entity, boolean isUsedInAccessControl) {
		if (isUsedInAccessControl) {
			buildFinding("View is used in an access control, but does not declare an authorization check.",
					buildLocation().forEntity(entity)).createAndStore();
		} else {
			buildFinding("View does not have an authorization check annotation.", buildLocation().forEntity(entity))
					.createAndStore();
		}
	}

	/** Reports finding for a #CHECK or #MANDATORY annotation value. */
	private void reportRequiredAccessControlValue(ShallowEntity entity, String annotationValue,
			boolean isUsedInAccessControl) {
		if (!isUsedInAccessControl) {
			buildFinding("View declares " + MarkupUtils.formatAsSourceCode(annotationValue)
					+ ", but no access control uses it.", buildLocation().forEntity(entity)).createAndStore();
		} else if (requireMandatory && CHECK_VALUE.equals(annotationValue)) {
			// Only reached for views used in an access control; an unused #CHECK view is already
			// reported by the first branch.
			buildFinding("View declares " + MarkupUtils.formatAsSourceCode(CHECK_VALUE) + ", but "
					+ MarkupUtils.formatAsSourceCode(MANDATORY_VALUE) + " is required.",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}

	/** Reports finding for an annotation value that is not #CHECK or #MANDATORY. */
	private void reportUnnecessaryAccessControlValue(ShallowEntity entity, String annotationValue,
			boolean isUsedInAccessControl) {
		if (isUsedInAccessControl) {
			buildFinding("View is used in an access control, but declares " + MarkupUtils.formatAsSourceCode(annotationValue)
					+ ".", buildLocation().forEntity(entity)).createAndStore();
		} else if (!suppressFindings) {
			buildFinding("View declares " + MarkupUtils.formatAsSourceCode(annotationValue)
					+ ", and no access control protects it.", buildLocation().forEntity(entity)).createAndStore();
		}
	}

	/**
	 * Checks if a view has been used and thus is protected by an access control. For
	 * this to happen, view key has to be used as value in an access entity
	 */
	private boolean isUsedInAccessControl(ShallowEntity entity) {
		// An unnamed view cannot be looked up and therefore always counts as unused.
		if (entity.getName() == null) {
			return false;
		}

		// A view counts as used when the inverted result of AccessControlPhase has at least one
		// entry for the view's protected-entity key.
		return !context.accessPhaseInvertedResult(AccessControlPhase.class)
				.apply(AccessControlPhase.protectedEntityKey(entity.getName())).isEmpty();
	}

	/**
	 * Determines the authorization check annotation value
	 */
	private static String determineAnnotationValue(ShallowEntity entity) {

		if (entity == null) {
			return null;
		}

		/*
		 * Check available token size to prevent out of bounds exception. The
		 * annotation parameter is expected at index 5 =>
		 * ["@","AccessControl",".", "AuthorizationCheck", ":", ANNOTATION
		 * PARAMETER]
		 */
		if (entity.ownStartTokens().size() > 5) {
			String annotationParameter = entity.ownStartTokens().get(5).getText();

			// Comparison is case-sensitive, so a value such as "#check" yields null and a
			// missing-annotation finding.
			if (CHECK_VALUE.equals(annotationParameter) || MANDATORY_VALUE.equals(annotationParameter)
					|| UNNECESSARY_ACCESS_CONTROL_VALUE.contains(annotationParameter)) {
				return annotationParameter;
			}
		}

		return null;
	}

	/** Identifies all views by parsing the abstract syntax tree */
	private static List<AnnotatedView> getViews(List<ShallowEntity> entities) {

		// constraint to search only for certain annotations & views
		List<ShallowEntity> allAnnotationsAndViews = ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> EnumSet.of(EShallowEntityType.METHOD, EShallowEntityType.META)
						.contains(entity.getType())
						&& Set.of("View Definition", "View Entity Definition", "Annotation with value")
								.contains(entity.getSubtype()));

		// Each view is paired with the last matching annotation seen since the previous view, in
		// the order selectEntities returns them. If two annotations precede a view, the later one
		// wins; annotations with other names are ignored.
		ShallowEntity lastAnnotation = null;
		List<AnnotatedView> annotatedViews = new ArrayList<>();

		for (ShallowEntity entity : allAnnotationsAndViews) {
			if (entity.getType() == EShallowEntityType.METHOD) {
				// We have a view entity, pair it with the latest access-control annotation
				annotatedViews.add(new AnnotatedView(lastAnnotation, entity));

				// Reset so that an annotation belongs to one view only; a following view without
				// its own annotation gets null.
				lastAnnotation = null;
			} else if (Objects.equals(entity.getName(), ANNOTATION_NAME)) {
				// We have an access-control annotation
				lastAnnotation = entity;
			}
		}

		return annotatedViews;
	}

	/* Wrapper class to manage annotation and view pair */
	private record AnnotatedView(@Nullable ShallowEntity accessControlAnnotationEntity,
			ShallowEntity viewEntity) {
	}
}
