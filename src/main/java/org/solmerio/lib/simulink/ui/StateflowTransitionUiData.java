package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.datahandler.stateflow.TransitionLabelLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * UI data object for stateflow transitions.
 */
@ExportToTypeScript
public class StateflowTransitionUiData extends SimulinkUiDataBase {

	/** See {@link #getLayoutData()}. */
	private static final String LAYOUT_DATA_PROPERTY = "layoutData";

	/** See {@link #getLabelData()}. */
	private static final String LABEL_DATA_PROPERTY = "labelData";

	/** See {@link #getLayoutData()}. */
	@JsonProperty(LAYOUT_DATA_PROPERTY)
	private final TransitionLayoutData layoutData;

	/** See {@link #getLabelData()}. */
	@JsonProperty(LABEL_DATA_PROPERTY)
	@Nullable
	private TransitionLabelLayoutData labelData;

	/** Constructor for jackson parser. */
	@JsonCreator
	public StateflowTransitionUiData(@JsonProperty("name") String name,
			@JsonProperty("qualifiedName") String qualifiedName,
			@JsonProperty(LAYOUT_DATA_PROPERTY) TransitionLayoutData layoutData) {
		// Label data is not a creator parameter. Jackson sets it afterwards through the annotated
		// non-final field and leaves it null when the input has no labelData.
		super(name, qualifiedName);
		this.layoutData = layoutData;
	}

	/** Full constructor which derives all data from a {@link StateflowTransition}. */
	public StateflowTransitionUiData(StateflowTransition transition) {
		// The transition id serves as the UI name.
		super(transition.getId(), transition.buildQualifiedName());
		// Stays null for a transition without a label.
		this.labelData = transition.obtainLabelData();
		this.layoutData = transition.obtainLayoutData();
	}

	/** Layout data for this transition. */
	public TransitionLayoutData getLayoutData() {
		return layoutData;
	}

	/** Label data for this transition. May be null if label is missing. */
	@Nullable
	public LabelLayoutData getLabelData() {
		// The field is a TransitionLabelLayoutData but is exposed through the more general
		// LabelLayoutData type.
		return labelData;
	}
}
