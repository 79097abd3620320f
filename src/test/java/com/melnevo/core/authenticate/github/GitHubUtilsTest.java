package com.melnevo.core.authenticate.github;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.collections.Pair;

/** Tests the rules for GitHub's API URL and for splitting full names. */
class GitHubUtilsTest {

	/** github.com has its API on its own host, other servers under /api/v3. */
	@Test
	void apiBaseUrl() {
		assertThat(GitHubUtils.getApiBaseUrl("https://github.com/")).isEqualTo("https://api.github.com");
		assertThat(GitHubUtils.getApiBaseUrl("https://git.example.com/")).isEqualTo("https://git.example.com/api/v3");
	}

	/** The last word is the last name; one word is a first name; no name gives empty parts. */
	@Test
	void parseFullName() {
		assertThat(GitHubUtils.parseFullName("Anna Maria Smith")).isEqualTo(new Pair<>("Anna Maria", "Smith"));
		assertThat(GitHubUtils.parseFullName("Bob")).isEqualTo(new Pair<>("Bob", ""));
		assertThat(GitHubUtils.parseFullName(null)).isEqualTo(new Pair<>("", ""));
	}
}
