package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.io.IOException;
import java.net.URI;

import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** A finding of a Melnevo server as the IDE shows it: where it lies locally and on the server. */
public class Finding {

	/** How severe a finding is; later constants are more severe. */
	public enum EAssessment {
		/** No problem. */
		GREEN,
		/** A problem to look at. */
		YELLOW,
		/** A severe problem. */
		RED
	}

	/** Reads and writes the JSON form. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The finding's ID on the server. */
	private final String id;

	/** The message. */
	private final String message;

	/** The name of the check that found it. */
	private final String checkName;

	/** The category (the check's name where the server gives none). */
	private final String category;

	/** The group within the category. */
	private final String group;

	/** The assessment. */
	private final EAssessment assessment;

	/** The branch that the finding was fetched for. */
	private final String baseBranch;

	/** The lines of the finding. */
	private final LineRange primaryLineRange;

	/** The local file. */
	private final ResourceReference localResource;

	/** The file on the server. */
	private final RemoteResourceReference remoteResource;

	/** Constructor. */
	public Finding(String id, String message, String checkName, String category, String group, EAssessment assessment,
			String baseBranch, LineRange primaryLineRange, ResourceReference localResource,
			RemoteResourceReference remoteResource) {
		this.id = id;
		this.message = message;
		this.checkName = checkName;
		this.category = category;
		this.group = group;
		this.assessment = assessment;
		this.baseBranch = baseBranch;
		this.primaryLineRange = primaryLineRange;
		this.localResource = localResource;
		this.remoteResource = remoteResource;
	}

	/** Returns the finding's ID on the server. */
	public String getId() {
		return id;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the name of the check that found it. */
	public String getCheckName() {
		return checkName;
	}

	/** Returns the category. */
	public String getCategory() {
		return category;
	}

	/** Returns the group. */
	public String getGroup() {
		return group;
	}

	/** Returns the assessment. */
	public EAssessment getAssessment() {
		return assessment;
	}

	/** Returns the branch that the finding was fetched for. */
	public String getBaseBranch() {
		return baseBranch;
	}

	/** Returns the lines of the finding. */
	public LineRange getPrimaryLineRange() {
		return primaryLineRange;
	}

	/** Returns the local file. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/** Returns the file on the server. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Writes the finding as JSON. */
	public static String toJson(Finding finding) {
		ObjectNode node = MAPPER.createObjectNode().put("id", finding.id).put("message", finding.message)
				.put("checkName", finding.checkName).put("category", finding.category).put("group", finding.group)
				.put("assessment", finding.assessment.name()).put("baseBranch", finding.baseBranch)
				.put("firstLine", finding.primaryLineRange.getFirstLine())
				.put("lastLine", finding.primaryLineRange.getLastLine())
				.put("local", finding.localResource.toUri().toString()).put("localIsFile", finding.localResource.isFile())
				.put("server", finding.remoteResource.getServer()).put("project", finding.remoteResource.getProject())
				.put("branch", finding.remoteResource.getBranch())
				.put("uniformPath", finding.remoteResource.getUniformPath().toString());
		return node.toString();
	}

	/** Reads a finding written by {@link #toJson(Finding)}. */
	public static Finding fromJson(String json) throws IOException {
		JsonNode node = MAPPER.readTree(json);
		URI local = URI.create(node.get("local").asText());
		return new Finding(node.get("id").asText(), node.get("message").asText(), node.get("checkName").asText(),
				node.get("category").asText(), node.get("group").asText(),
				EAssessment.valueOf(node.get("assessment").asText()), node.get("baseBranch").asText(null),
				new LineRange(node.get("firstLine").asInt(), node.get("lastLine").asInt()),
				node.get("localIsFile").asBoolean() ? ResourceReference.forFile(local) : ResourceReference.forFolder(local),
				RemoteResourceReference.forFile(node.get("server").asText(), node.get("project").asText(),
						node.get("branch").asText(null),
						UniformPathCompatibilityUtil.convert(node.get("uniformPath").asText())));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return localResource.toDisplayString() + ":" + primaryLineRange.getFirstLine() + ": [" + checkName + "] "
				+ message;
	}
}
