/*
 * Gives IDE code one entry point for calls to a Melnevo server. Every public operation logs its
 * arguments at trace level and hands a lambda to callAndBroadcastServerState. That method fetches
 * a per-credentials IIdeServiceClient from a lazily filled cache, runs the lambda on it, and
 * reports the server's state to the broadcast service. A call that returns normally marks the
 * server REACHABLE. A ServiceCallException sets a state deduced from that exception and is then
 * rethrown. The cache is the only mutable state, and it is shared by all calls on one instance.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.impl.Melnevo6xIdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class MelnevoConnectorService implements IMelnevoConnectorService {
  /**
   * Each public method logs traceEntry on entry and either traceExit with the result or throwing
   * with the exception.
   */
  private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

  /**
   * Receives a state update after every service call, whether it succeeded or failed with a
   * ServiceCallException.
   */
  private final IServerStateBroadcastService stateBroadcast;
  /**
   * Handed to every service client this instance creates, so each client builds its HTTP client
   * through this function.
   */
  private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;

  public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast) {
    // In normal use, the HTTP client comes from ServiceClientUtils::getHttpClient.
    this(stateBroadcast, ServiceClientUtils::getHttpClient);
  }

  /**
   * Allows injecting the generation of an http client for unit testing.
   */
  @VisibleForTesting
  MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
                            IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) {
    this.stateBroadcast = stateBroadcast;
    this.httpClientConstructor = httpClientConstructor;
  }

  /**
   * No size limit or expiry is configured, so a client stays cached for the lifetime of this
   * instance. The loader reads httpClientConstructor only when a key is first requested, after the
   * constructor has assigned it, even though this field initializer runs before the constructor
   * body.
   */
  private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache = CacheBuilder.newBuilder()
      .build(new CacheLoader<CacheKey, IIdeServiceClient>() {
        @Override
        public IIdeServiceClient load(CacheKey key) throws ServiceCallException {
          // A ServiceCallException thrown here reaches callers of the cache wrapped in an
          // ExecutionException, as LoadingCache.get reports checked loader failures that way.
          return createServiceClient(key.server);
        }
      });

  @VisibleForTesting
  static final class CacheKey {
    private final NamedServerDetails server;

    CacheKey(NamedServerDetails server) {
      // A null server fails here with a NullPointerException, before the cache is consulted.
      this.server = Objects.requireNonNull(server);
    }

    @Override
    public int hashCode() {
      // Hashes exactly the three fields that equals compares, which keeps hashCode and equals
      // consistent for cache lookup.
      return Objects.hash(server.getUrl(), server.getPassword(), server.getUsername());
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }

      if (!(other instanceof CacheKey)) {
        return false;
      }

      CacheKey that = (CacheKey) other;

      // Fields are compared with Objects.equals, so two null values count as equal, for example
      // two servers that both have no password.
      if (Objects.equals(server.getUrl(), that.server.getUrl())
          && Objects.equals(server.getUsername(), that.server.getUsername())
          && Objects.equals(server.getPassword(), that.server.getPassword())) {
        return true;
      }

      return false;
    }

    @Override
    public String toString() {
      // Builds the string reflectively from the key's single field, the wrapped server details.
      return ToStringHelpers.toReflectiveStringHelper(this)
          .toString();
    }
  }

  /**
   * Creates a {@link IIdeServiceClient} for the given server details.
   */
  @VisibleForTesting
  IIdeServiceClient createServiceClient(NamedServerDetails server) throws ServiceCallException {
    // Only Melnevo 6.x+ service clients are created
    return Melnevo6xIdeServiceClient.create(server, httpClientConstructor);
  }

  /**
   * Returns a {@link IIdeServiceClient} for the given server details.
   * <p>
   * Attempts to load service clients from the cache, newly constructing a service client if there is no matching
   * client in the cache.
   */
  private IIdeServiceClient loadServiceClientFromCache(NamedServerDetails server) throws ServiceCallException {
    try {
      // The first request for a given set of credentials builds the client through the loader.
      // Later requests with equal credentials return that same instance.
      return serviceClientCache.get(new CacheKey(server));
    } catch (ExecutionException e) {
      // The rethrown exception carries the ExecutionException as its cause, not the loader's
      // original exception. Unchecked loader failures arrive wrapped in a different exception and
      // are not caught here.
      throw new ServiceCallException(e);
    }
  }

  @Override
  public boolean canConnect(NamedServerDetails server) throws ServiceCallException {
    // Passing a null format makes traceEntry log just the listed parameters.
    LOGGER.traceEntry(null, server);

    try {
      boolean result =
          callAndBroadcastServerState(server, IIdeServiceClient::canConnect);
      // traceExit logs the value and returns it unchanged, so the result can be returned in one
      // step.
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      // throwing logs the exception and returns it, so the same exception instance is rethrown.
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public FindingsWithCount getFindings(NamedServerDetails server, PublicProjectId melnevoProject,
                                       UniformPath uniformPath, CommitDescriptor commit, boolean includeSubpaths)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit, includeSubpaths);

    try {
      FindingsWithCount result;

      // The flag chooses between the recursive and the single-path findings query. Both receive
      // the path as a string, followed by null and false.
      if (includeSubpaths) {
        result = callAndBroadcastServerState(server, client -> client.getFindingsRecursive(melnevoProject,
            uniformPath.toString(), commit,
            null, false));
      } else {
        result = callAndBroadcastServerState(server, client -> client.getFindings(melnevoProject,
            uniformPath.toString(), commit,
            null, false));
      }

      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public List<ProjectMapping> getProjectMappings(NamedServerDetails server, PublicProjectId melnevoProject,
                                                 String branchName, List<String> relativePaths) throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject, branchName, relativePaths);

    try {
      // The client method takes relativePaths before branchName, which is the reverse of this
      // method's parameter order.
      List<ProjectMapping> result = callAndBroadcastServerState(server, client -> client.calculateProjectMappings(
          melnevoProject, relativePaths, branchName));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public Set<ELanguage> getLanguagesForProject(NamedServerDetails server, PublicProjectId melnevoProject)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject);

    try {
      Set<ELanguage> result =
          callAndBroadcastServerState(server, client -> client.getLanguagesForProject(melnevoProject));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public Set<String> getFileExtensionsForProject(NamedServerDetails server, PublicProjectId melnevoProject)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject);

    try {
      Set<String> result =
          callAndBroadcastServerState(server, client -> client.getFileExtensionsForProject(melnevoProject));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public String addFindingBlacklistInfo(NamedServerDetails server, PublicProjectId melnevoProject, String branchName,
                                        FindingBlacklistInfo blacklistInfo) throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject, branchName, blacklistInfo);

    try {
      // The client takes blacklistInfo before branchName, again in a different order from this
      // method's parameters.
      String result = callAndBroadcastServerState(server,
          client -> client.addFindingBlacklistInfo(melnevoProject, blacklistInfo, branchName));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public Set<PublicProjectId> getProjects(NamedServerDetails server) throws ServiceCallException {
    LOGGER.traceEntry(null, server);

    try {
      Set<PublicProjectId> result =
          callAndBroadcastServerState(server, IIdeServiceClient::getProjects);
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public Set<String> getBranches(NamedServerDetails server, PublicProjectId melnevoProject)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject);

    try {
      // The branch set returned here comes from the client's active-branches query.
      Set<String> result = callAndBroadcastServerState(server, client -> client.getActiveBranches(melnevoProject));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public String getDefaultBranch(NamedServerDetails server, PublicProjectId melnevoProject)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject);

    try {
      String result = callAndBroadcastServerState(server, client -> client.getDefaultBranch(melnevoProject));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public String getSourceCode(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
                              CommitDescriptor commit) throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit);

    try {
      String result = callAndBroadcastServerState(server,
          client -> client.getSourceCode(melnevoProject, uniformPath, commit));
      // Only the length of the source text is logged, not the text itself. A null result is logged
      // as 0 chars and still returned as null.
      LOGGER.traceExit("{} chars", result == null ? 0 : result.length());
      return result;
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, PublicProjectId melnevoProject,
                                                     RevisionDescriptor revisionDescriptor) throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject, revisionDescriptor);

    try {
      // The revision descriptor is flattened into a single string before it is sent to the client.
      List<CommitDescriptor> result = callAndBroadcastServerState(server,
          client -> client.getCommitsForRevision(melnevoProject, toExternalRepresentation(revisionDescriptor)));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  /**
   * Translates local input data to the external representation of a revision
   *
   * @param revisionDescriptor the revision to transform
   * @return if the repositoryUri is not null, <br/>
   * - returns a combined string in the format <b>revision@repositoryUri/</b> <br/>
   * else <br/>
   * - returns only the revision
   */
  private String toExternalRepresentation(RevisionDescriptor revisionDescriptor) {
    // Starts from the bare revision. For example, revision r1 with no repository URI yields just
    // "r1".
    StringBuilder externalRepresentation = new StringBuilder(revisionDescriptor.getRevision());
    // When a repository URI is present, it is appended after an "@". Revision r1 with URI U
    // therefore yields "r1@U/".
    if (revisionDescriptor.getRepositoryUri() != null) {
      externalRepresentation.append("@");
      String repositoryUri = revisionDescriptor.getRepositoryUri()
          .toString();

      // Adds the trailing slash only when it is missing, so a URI written with or without a final
      // slash produces the same string.
      repositoryUri = StringUtils.ensureEndsWith(repositoryUri, "/");

      externalRepresentation.append(repositoryUri);
    }
    return externalRepresentation.toString();
  }

  @Override
  public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException {
    LOGGER.traceEntry(null, server);

    try {
      PreCommitServerLimits result =
          callAndBroadcastServerState(server, IIdeServiceClient::getPreCommitServerLimits);
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public String uploadPreCommitData(NamedServerDetails server, PublicProjectId melnevoProject,
                                    CommitDescriptor baseCommit, Map<UniformPath, String> updatedUniformPaths,
                                    Set<UniformPath> removedUniformPaths) throws ServiceCallException {
    // The arguments are given as suppliers, so they are evaluated only if trace logging is
    // enabled. For the updated files only the key set of paths is logged, not the file contents.
    LOGGER.traceEntry(null, new Supplier<?>[] {() -> server, () -> melnevoProject, () -> baseCommit,
        updatedUniformPaths::keySet, () -> removedUniformPaths});

    try {
      // The upload payload is built once, outside the lambda, and combines changed file contents
      // with removed paths.
      PreCommitUploadData data = new PreCommitUploadData(updatedUniformPaths, removedUniformPaths);
      String result = callAndBroadcastServerState(server,
          client -> client.uploadPreCommitData(melnevoProject, baseCommit, data));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, PublicProjectId melnevoProject)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject);

    try {
      // An empty Optional comes straight from the client and is returned to the caller unchanged.
      Optional<FindingDelta> result = callAndBroadcastServerState(server,
          client -> client.getPreCommitResult(melnevoProject));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public List<String> getBaselines(NamedServerDetails server, PublicProjectId melnevoProject)
      throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject);

    try {
      List<String> result = callAndBroadcastServerState(server, client -> client.getBaselines(melnevoProject));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public List<PrioritizableTest> getTestsImpactedByCommit(NamedServerDetails server, PublicProjectId melnevoProject,
                                                          CommitDescriptor commit, String... partitions) throws ServiceCallException {
    // The partitions varargs arrive here as an array and are forwarded to the client as they are,
    // including when no partitions are given.
    LOGGER.traceEntry(null, server, melnevoProject, commit, partitions);

    try {
      List<PrioritizableTest> result = callAndBroadcastServerState(server,
          client -> client.getTestsImpactedByCommit(melnevoProject, commit, partitions));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  @Override
  public LineCoverageInfo getTestCoverage(NamedServerDetails server, PublicProjectId melnevoProject,
                                          String uniformPath, CommitDescriptor commit) throws ServiceCallException {
    LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit);

    try {
      LineCoverageInfo result =
          callAndBroadcastServerState(server, client -> client.getTestCoverage(melnevoProject, uniformPath, commit));
      return LOGGER.traceExit(result);
    } catch (ServiceCallException e) {
      throw LOGGER.throwing(e);
    }
  }

  /**
   * Executes the given service call and attempts to derive the current server state which is updated on the server
   * broadcast.
   */
  private <T> T callAndBroadcastServerState(NamedServerDetails server,
                                            IServiceCallFunction<IIdeServiceClient, T> serviceCall) throws ServiceCallException {
    try {
      // Client creation happens inside the try block, so a failure to build a client also updates
      // the broadcast state.
      IIdeServiceClient serviceClient = loadServiceClientFromCache(server);
      T result = serviceCall.apply(serviceClient);

      // REACHABLE is set only after the service call returns. An unchecked exception from the call
      // skips every state update and propagates.
      stateBroadcast.updateServerState(server, EMelnevoServerState.REACHABLE);

      return result;
    } catch (ServiceCallException e) {
      // The state is deduced from the caught exception, which may be the cache wrapper described
      // above. The state is updated first and the original exception is then rethrown unchanged.
      stateBroadcast.updateServerState(server, MelnevoConnectorUtils.deduceServerStateFromException(e));
      throw e;
    }
  }
}
