/*
 * Holds one page of a tracker item's relations and turns its four lists into full Association
 * objects. resolveAssociations walks incoming and outgoing associations, then upstream and
 * downstream references, and for each entry issues a synchronous client.getAssociation call by id,
 * so the number of HTTP calls equals the number of entries on the page. The first failing call
 * aborts the whole resolution with a BugTrackerException, and associations fetched before it are
 * discarded.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractTrackerItemReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public record TrackerItemRelationsResult(@JsonProperty("downstreamReferences") List<AbstractTrackerItemReference> downstreamTrackerItemReferences,
                                         @JsonProperty("incomingAssociations") List<AbstractTrackerItemAssociation> incomingTrackerItemAssociations,
                                         @JsonProperty boolean isLastPage, @JsonProperty int itemCount,
                                         @JsonProperty TrackerItemRevision itemId,
                                         @JsonProperty("outgoingAssociations") List<AbstractTrackerItemAssociation> outgoingTrackerItemAssociations,
                                         @JsonProperty int page, @JsonProperty int pageSize,
                                         @JsonProperty("upstreamReferences") List<AbstractTrackerItemReference> upstreamTrackerItemReferences) {

    @JsonCreator
    public TrackerItemRelationsResult {
    }

    /**
     * Resolve the incoming, outgoing associations and the upstream and downstream references to their actual association objects. I.e. trigger a retrofit call for every referenced object.
     */
    public List<Association> resolveAssociations(ICodebeamerClient client) throws BugTrackerException {
        // Result order is incoming, outgoing, upstream, downstream; two incoming associations and
        // one downstream reference give three associations with the downstream one last.
        List<Association> associations = new ArrayList<>();
        // Each list is iterated directly, so all four must be present in the deserialized JSON.
        associations.addAll(resolveAssociations(client, incomingTrackerItemAssociations));
        associations.addAll(resolveAssociations(client, outgoingTrackerItemAssociations));
        associations.addAll(resolveReferences(client, upstreamTrackerItemReferences));
        associations.addAll(resolveReferences(client, downstreamTrackerItemReferences));
        return associations;
    }

    private static List<Association> resolveReferences(ICodebeamerClient client, List<AbstractTrackerItemReference> associations) throws BugTrackerException {
        List<Association> result = new ArrayList<>();
        // References expose their id through getId(), while associations expose the id field
        // directly; both go to the same lookup.
        for (AbstractTrackerItemReference association : associations) {
            result.add(resolveAssociationOrReference(client, association.getId()));
        }
        return result;
    }

    private static Association resolveAssociationOrReference(ICodebeamerClient client, int id) throws BugTrackerException {
        // Retrofit calls can be executed only once, so a new call is created for each id.
        Call<Association> call = client.getAssociation(id);
        try {
            // A non-successful response is turned into an IOException, so that it is wrapped below.
            Response<Association> response = call.execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP status %d".formatted(response.code()));
            }
            return response.body();
        } catch (IOException e) {
            // I/O failures and error statuses are wrapped, with the id in the message.
            throw new BugTrackerException("Could not fetch association with ID %d".formatted(id), e);
        }
    }

    private static List<Association> resolveAssociations(ICodebeamerClient client, List<AbstractTrackerItemAssociation> associations) throws BugTrackerException {
        List<Association> result = new ArrayList<>();
        for (AbstractTrackerItemAssociation association : associations) {
            result.add(resolveAssociationOrReference(client, association.id));
        }
        return result;
    }

}
