package com.melnevo.index.external.input.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** All that one external analysis report says, file by file. */
public class ExternalAnalysisImportInfos implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The infos, in the order added. */
	private final ArrayList<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Adds an info. */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** Returns the infos, in the order added. */
	public List<ExternalAnalysisImportInfo<?>> getInfos() {
		return Collections.unmodifiableList(infos);
	}

	/** Returns the infos of the given type. */
	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> type) {
		return infos.stream().filter(type::isInstance).map(type::cast).toList();
	}

	/** Returns the infos. */
	@Override
	public String toString() {
		return infos.toString();
	}
}
