package com.melnevo.core.analysis.trigger;

/**
 * Marks an analysis step that announces the commits it will schedule before it has processed them all (the
 * external-upload change retrievers schedule one commit per run).
 */
public interface IPreAnnouncingAnalysisStep {
}
