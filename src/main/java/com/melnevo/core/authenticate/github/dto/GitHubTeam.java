package com.melnevo.core.authenticate.github.dto;

/**
 * A team of a GitHub organization.
 *
 * @param name
 *            the team's name
 * @param slug
 *            the team's name in URLs
 */
public record GitHubTeam(String name, String slug) {
}
