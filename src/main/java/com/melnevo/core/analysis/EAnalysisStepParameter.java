package com.melnevo.core.analysis;

/** Hints that an {@link AnalysisStep} gives the engine. */
public enum EAnalysisStepParameter {

	/**
	 * The step takes all changes of its delta sources since its last successful run merged into one delta per
	 * source, which is how the engine computes them (the state of each source after a run is kept and compared with
	 * the next).
	 */
	MERGE_INPUT_DELTAS
}
