package com.melnevo.index.issues.codebeamer.client;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.codebeamer.client.model.Association;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItem;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemField;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemRelationsResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** The part of Codebeamer's REST API (v3) that the product reads; created with the Retrofit wrapper. */
public interface ICodebeamerClient extends IRetrofitApi {

	/** Returns the tracker item with the given id. */
	@GET("v3/items/{itemId}")
	Call<TrackerItem> getTrackerItem(@Path("itemId") int itemId);

	/** Returns the editable and read-only field values of the tracker item. */
	@GET("v3/items/{itemId}/fields")
	Call<TrackerItemField> getItemFields(@Path("itemId") int itemId);

	/** Returns the associations and references of the tracker item. */
	@GET("v3/items/{itemId}/relations")
	Call<TrackerItemRelationsResult> getItemRelations(@Path("itemId") int itemId);

	/** Returns the association (or reference) with the given id. */
	@GET("v3/associations/{associationId}")
	Call<Association> getAssociation(@Path("associationId") int associationId);
}
