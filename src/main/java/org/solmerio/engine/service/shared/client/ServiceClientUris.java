package org.solmerio.engine.service.shared.client;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.version.Version;

/**
 * Builds the URLs of the service API: <code>{server}/api[/v{version}]/{service}</code> for global services and
 * <code>{server}/api[/v{version}]/projects/{project}/{service}</code> for project services; {@link Legacy} builds
 * those of the legacy API. The arguments after the server are, in any order: a {@link Version} (new API only),
 * path parts (any object, by its string form, its slashes kept), {@link Pair}s and {@link ListMap}s of query
 * options. Options whose value is <code>null</code> are left out.
 */
public final class ServiceClientUris {

	/** Not instantiable. */
	private ServiceClientUris() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the URL of a global service. */
	public static String getGlobal(String service, ServerDetails server, Object... arguments) {
		return build(server, "api" + versionPath(arguments), service, arguments);
	}

	/** Returns the URL of a project service; the project is the first argument after an optional version. */
	public static String getProject(String service, ServerDetails server, Object... arguments) {
		int projectIndex = arguments.length > 0 && arguments[0] instanceof Version ? 1 : 0;
		Object[] rest = Arrays.asList(arguments).subList(projectIndex + 1, arguments.length).toArray();
		return build(server, "api" + versionPath(arguments) + "/projects/"
				+ ServiceUtils.encodePathSegment(arguments[projectIndex].toString()), service, rest);
	}

	/** Returns the path part naming the API version if the first argument is a version. */
	private static String versionPath(Object[] arguments) {
		if (arguments.length > 0 && arguments[0] instanceof Version version) {
			return "/v" + version;
		}
		return "";
	}

	/** Returns the option string <code>?key=value&amp;…</code> of the given keys and values, which alternate. */
	public static String createOptionString(String... keysAndValues) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			result.append(result.isEmpty() ? "?" : "&").append(keysAndValues[i]).append('=')
					.append(ServiceUtils.encodeQueryParameter(keysAndValues[i + 1]));
		}
		return result.toString();
	}

	/** Returns the option that names the given commit (left out if the commit is <code>null</code>). */
	public static Pair<String, String> createCommitDescriptorOption(CommitDescriptor commit) {
		return Pair.createPair("t", commit == null ? null : commit.toServiceCallFormat());
	}

	/** Builds the URL from the server's URL, the prefix, the service and the path parts and options. */
	private static String build(ServerDetails server, String prefix, String service, Object[] arguments) {
		StringBuilder path = new StringBuilder(StringUtils.ensureEndsWith(server.getUrl(), "/"));
		if (!prefix.isEmpty()) {
			path.append(prefix).append('/');
		}
		path.append(service);
		ListMap<String, String> options = new ListMap<>();
		for (Object argument : arguments) {
			if (argument instanceof ImmutablePair<?, ?> pair) {
				addOption(options, pair.getFirst(), pair.getSecond());
			} else if (argument instanceof ListMap<?, ?> map) {
				for (Map.Entry<?, ? extends List<?>> entry : map) {
					entry.getValue().forEach(value -> addOption(options, entry.getKey(), value));
				}
			} else if (argument != null && !(argument instanceof Version) && !argument.toString().isEmpty()) {
				for (String segment : argument.toString().split("/")) {
					if (!segment.isEmpty()) {
						path.append('/').append(ServiceUtils.encodePathSegment(segment));
					}
				}
			}
		}
		String separator = "?";
		for (Map.Entry<String, List<String>> entry : options) {
			for (String value : entry.getValue()) {
				path.append(separator).append(ServiceUtils.encodeQueryParameter(entry.getKey())).append('=')
						.append(ServiceUtils.encodeQueryParameter(value));
				separator = "&";
			}
		}
		return path.toString();
	}

	/** Adds the option unless its value is <code>null</code>. */
	private static void addOption(ListMap<String, String> options, Object key, Object value) {
		if (value != null) {
			options.add(key.toString(), value.toString());
		}
	}

	/** Builds the URLs of the legacy service API: <code>{server}/{service}</code> and <code>{server}/p/{project}/{service}</code>. */
	public static final class Legacy {

		/** Not instantiable. */
		private Legacy() {
			throw new UtilsInstantiationNotSupportedException();
		}

		/** Returns the URL of a global legacy service. */
		public static String getGlobal(String service, ServerDetails server, Object... arguments) {
			return build(server, "", service, arguments);
		}

		/** Returns the URL of a legacy project service. */
		public static String getProject(String service, ServerDetails server, Object project, Object... arguments) {
			return build(server, "p/" + ServiceUtils.encodePathSegment(project.toString()), service, arguments);
		}
	}
}
