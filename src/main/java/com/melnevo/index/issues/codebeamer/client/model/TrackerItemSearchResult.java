/*
 * One page of tracker item search hits, with the page number, page size and overall total as sent
 * by the server.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record TrackerItemSearchResult(@JsonProperty List<TrackerItem> items, @JsonProperty int page,
                                      @JsonProperty int pageSize, @JsonProperty int total) {
    @JsonCreator
    public TrackerItemSearchResult {
    }
}
