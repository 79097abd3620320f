package com.melnevo.core.analysis.trigger;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.persistence.store.StorageException;

/** An action that a trigger registers during its execution and that runs once the trigger has finished. */
public interface IPostTriggerAction {

	/** Performs the action on the given index layer. */
	void perform(IndexLayer indexLayer) throws StorageException;

	/** A post-trigger action of a privileged trigger. */
	interface IPrivilegedPostTriggerAction extends IPostTriggerAction {
	}

	/** A post-trigger action of a change retriever. */
	interface IChangeRetrieverPostTriggerAction extends IPostTriggerAction {
	}
}
