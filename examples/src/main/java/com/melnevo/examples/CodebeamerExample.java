package com.melnevo.examples;

import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.issues.codebeamer.client.model.Association;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItem;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemField;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.TreeMap;

/**
 * EXAMPLE of what the product's Codebeamer connector (missing) does with a Codebeamer server, against the server given
 * on the command line (the Codebeamer stand-in in stubs/): it builds the client with the Retrofit wrapper, reads a
 * tracker item and its fields, and resolves the item's associations and references through
 * {@code TrackerItemRelationsResult.resolveAssociations}.
 * <p>
 * Start: {@code CodebeamerExample API_URL ITEM_ID}.
 */
public final class CodebeamerExample {

	/** Not instantiable. */
	private CodebeamerExample() {
	}

	/** Runs the example from the command line. */
	public static void main(String[] args) throws IOException, BugTrackerException {
		run(args[0], Integer.parseInt(args[1]), System.out);
	}

	/** Reads the item with the given id from the server at the given API URL, prints it and returns its associations. */
	public static List<Association> run(String apiUrl, int itemId, PrintStream out)
			throws IOException, BugTrackerException {
		ICodebeamerClient client = Retrofit.builder(apiUrl).create(ICodebeamerClient.class);
		TrackerItem item = client.getTrackerItem(itemId).execute().body();
		if (item == null) {
			out.println("No item " + itemId);
			return List.of();
		}
		out.println("Item " + item.id() + " (version " + item.version() + ", " + item.descriptionFormat() + "): "
				+ item.name());
		TrackerItemField fields = client.getItemFields(itemId).execute().body();
		out.println("Fields " + new TreeMap<>(fields.getAllFields()));
		List<Association> associations = client.getItemRelations(itemId).execute().body().resolveAssociations(client);
		for (Association association : associations) {
			out.println("Association " + association.id() + " " + association.type().getName() + ": "
					+ association.from().getName() + " (" + association.from().getId() + ") -> "
					+ association.to().getName() + " (" + association.to().getId() + ")");
		}
		return associations;
	}
}
