package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

/**
 * The change retriever of pre-commit requests (changes a developer's IDE uploads for analysis before committing),
 * which the engine schedules with normal priority. Only its class is named so far: the pre-commit store that it
 * reads is missing.
 */
public abstract class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {
}
