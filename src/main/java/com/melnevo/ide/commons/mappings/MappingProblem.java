package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;
import java.util.Optional;

/** Why a local resource could not be mapped to a Melnevo resource. */
public final class MappingProblem {

	/** The kinds of mapping problems. */
	public enum EType {
		/** The resource lies in no project or mapping root. */
		RESOURCE_OUTSIDE_MAPPING_ROOT,
		/** No server is configured at all. */
		NO_SERVERS_CONFIGURED,
		/** The mapping root has no (enabled) mapping. */
		MAPPING_ROOT_NOT_CONFIGURED,
		/** The mapping names no server. */
		NO_MELNEVO_SERVER,
		/** The mapping names no project. */
		NO_MELNEVO_PROJECT,
		/** The mapping names a server that is not configured. */
		MELNEVO_SERVER_UNKNOWN,
		/** No mapping covers the resource. */
		NO_MAPPING_FOUND,
		/** The TOML configuration is invalid. */
		TOML_CONFIG_INVALID
	}

	/** The kind of problem. */
	private final EType type;

	/** The mapping root concerned, or <code>null</code>. */
	private final ResourceReference mappingRoot;

	/** Further details, e.g. the unknown server's URL. */
	private final List<String> context;

	/** Constructor. */
	private MappingProblem(EType type, ResourceReference mappingRoot, String... context) {
		this.type = type;
		this.mappingRoot = mappingRoot;
		this.context = List.of(context);
	}

	/** No server is configured. */
	public static MappingProblem noServersConfigured() {
		return new MappingProblem(EType.NO_SERVERS_CONFIGURED, null);
	}

	/** The resource lies outside every mapping root. */
	public static MappingProblem resourceOutsideMappingRoot() {
		return new MappingProblem(EType.RESOURCE_OUTSIDE_MAPPING_ROOT, null);
	}

	/** The mapping root is not configured. */
	public static MappingProblem mappingRootNotConfigured(ResourceReference mappingRoot) {
		return new MappingProblem(EType.MAPPING_ROOT_NOT_CONFIGURED, mappingRoot);
	}

	/** The mapping names no server. */
	public static MappingProblem noMelnevoServer(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_SERVER, mappingRoot);
	}

	/** The mapping names no project. */
	public static MappingProblem noMelnevoProject(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_PROJECT, mappingRoot);
	}

	/** The mapping names an unknown server. */
	public static MappingProblem melnevoServerUnknown(ResourceReference mappingRoot, String serverUrl) {
		return new MappingProblem(EType.MELNEVO_SERVER_UNKNOWN, mappingRoot, serverUrl);
	}

	/** No mapping covers the resource. */
	public static MappingProblem noMappingFound() {
		return new MappingProblem(EType.NO_MAPPING_FOUND, null);
	}

	/** Returns the kind of problem. */
	public EType getType() {
		return type;
	}

	/** Returns the mapping root concerned, if any. */
	public Optional<ResourceReference> getMappingRoot() {
		return Optional.ofNullable(mappingRoot);
	}

	/** Returns the detail with the given index. */
	public String getContext(int index) {
		return context.get(index);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + (mappingRoot == null ? "" : " at " + mappingRoot) + (context.isEmpty() ? "" : " " + context);
	}
}
