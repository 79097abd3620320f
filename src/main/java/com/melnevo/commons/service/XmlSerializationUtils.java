package com.melnevo.commons.service;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

/** Writes objects as XML and reads them back, by their Jackson and Jakarta XML binding annotations. */
public final class XmlSerializationUtils {

	/** The mapper. */
	private static final XmlMapper MAPPER = (XmlMapper) new XmlMapper()
			.registerModule(new JakartaXmlBindAnnotationModule());

	/** Not instantiable. */
	private XmlSerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes the object as XML. */
	public static String serializeToXML(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads an object of the given type from XML. */
	public static <T> T deserializeFromXML(String xml, Class<T> type) throws IOException {
		return MAPPER.readValue(xml, type);
	}
}
