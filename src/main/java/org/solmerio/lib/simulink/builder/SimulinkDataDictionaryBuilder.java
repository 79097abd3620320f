package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a Simulink data dictionary (<code>.sldd</code>): a zip whose XML parts hold the design data, each entry an
 * element with the attributes <code>Name</code> and <code>Class</code>. Entries of class
 * <code>Simulink.Parameter</code> become {@link SimulinkParameter}s, their value taken from the attribute or child
 * element <code>Value</code>; other entries are not modelled.
 */
public final class SimulinkDataDictionaryBuilder {

	/** Returns the dictionary read from the file's content. */
	public static SimulinkDataDictionary buildDataDictionary(String uniformPath, byte[] content)
			throws IOException, SimulinkModelBuildingException {
		SimulinkDataDictionary dictionary = new SimulinkDataDictionary(uniformPath);
		boolean isZip = false;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				isZip = true;
				if (entry.getName().endsWith(".xml")) {
					readEntries(dictionary, zip.readAllBytes());
				}
			}
		}
		if (!isZip) {
			throw new SimulinkModelBuildingException(uniformPath + " is no data dictionary (not a zip)");
		}
		return dictionary;
	}

	/** Adds the parameters of an XML part to the dictionary. */
	private static void readEntries(SimulinkDataDictionary dictionary, byte[] xml)
			throws IOException, SimulinkModelBuildingException {
		NodeList elements;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			elements = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml))
					.getElementsByTagName("*");
		} catch (ParserConfigurationException | SAXException e) {
			throw new SimulinkModelBuildingException("Malformed XML part in " + dictionary.getUniformPath(), e);
		}
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (!"Simulink.Parameter".equals(element.getAttribute("Class")) || element.getAttribute("Name").isEmpty()) {
				continue;
			}
			String value = element.hasAttribute("Value") ? element.getAttribute("Value") : null;
			NodeList values = element.getElementsByTagName("Value");
			if (value == null && values.getLength() > 0) {
				value = values.item(0).getTextContent();
			}
			new SimulinkParameter(dictionary, element.getAttribute("Name"), value);
		}
	}

	/** Prevents instantiation. */
	private SimulinkDataDictionaryBuilder() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
