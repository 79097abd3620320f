package com.melnevo.ide.eclipse.vcs;

import com.melnevo.ide.commons.vcs.ICheckout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Base of the checkouts of Subversion projects: the branch is the name after "branches/" in the repository URL that
 * the <code>svn</code> command reports for the project's folder, and "trunk" for the trunk.
 */
public abstract class SvnCheckoutBase implements ICheckout {

	/** Finds the branch in a repository URL. */
	private static final Pattern BRANCH_PATTERN = Pattern.compile("/(trunk)(/|$)|/branches/([^/]+)");

	/** The project. */
	private final IProject project;

	/** Constructor. */
	protected SvnCheckoutBase(IProject project) {
		this.project = project;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getBranchName() {
		try {
			Process process = new ProcessBuilder("svn", "info", "--show-item", "url",
					project.getLocation().toOSString()).start();
			String url = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			Matcher matcher = BRANCH_PATTERN.matcher(url);
			if (process.waitFor() != 0 || !matcher.find()) {
				return Optional.empty();
			}
			return Optional.of(matcher.group(1) != null ? matcher.group(1) : matcher.group(3));
		} catch (IOException e) {
			return Optional.empty();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		}
	}
}
