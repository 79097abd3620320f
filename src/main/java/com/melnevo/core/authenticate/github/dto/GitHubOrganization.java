package com.melnevo.core.authenticate.github.dto;

/** A GitHub organization. */
public class GitHubOrganization extends Account {
}
