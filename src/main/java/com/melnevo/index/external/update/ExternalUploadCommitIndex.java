package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The commits that external uploads (analysis reports) were made for, each with the previous upload commit of its
 * branch as parent.
 */
@Index(name = "external-upload-commits")
public class ExternalUploadCommitIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ExternalUploadCommitIndex(IStore store) {
		super(store);
	}

	/** Records an upload for the given commit; an upload to a commit already known changes nothing. */
	public void addUploadCommit(CommitDescriptor commit) throws StorageException {
		List<ParentedCommitDescriptor> uploadCommits = getUploadCommits();
		if (uploadCommits.stream().anyMatch(upload -> upload.getCommit().equals(commit))) {
			return;
		}
		List<CommitDescriptor> parents = uploadCommits.stream().map(ParentedCommitDescriptor::getCommit)
				.filter(upload -> upload.getBranchName().equals(commit.getBranchName())
						&& upload.getTimestamp() < commit.getTimestamp())
				.max(Comparator.comparingLong(CommitDescriptor::getTimestamp)).stream().toList();
		store.putWithString(commit.toServiceCallFormat(),
				StorageUtils.serialize(new ParentedCommitDescriptor(commit, parents)));
	}

	/** Returns the upload commits by timestamp. */
	public List<ParentedCommitDescriptor> getUploadCommits() throws StorageException {
		List<ParentedCommitDescriptor> uploadCommits = new ArrayList<>();
		for (byte[] key : StorageUtils.listKeys(store)) {
			uploadCommits.add(StorageUtils.deserialize(store.get(key)));
		}
		uploadCommits.sort(Comparator.comparingLong(ParentedCommitDescriptor::getTimestamp));
		return uploadCommits;
	}
}
