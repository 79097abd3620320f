package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the sections of a model file in the zipped XML format (<code>.slx</code>) into the same form as
 * {@link MdlFileParser}: an XML element is a section named by its tag, its attributes and <code>&lt;P
 * Name="…"&gt;</code> children are parameters. The model is <code>simulink/blockdiagram.xml</code>
 * (<code>ModelInformation</code> holding <code>Model</code> or <code>Library</code>); a <code>System</code> with a
 * <code>Ref</code> attribute is read from <code>simulink/systems/&lt;Ref&gt;.xml</code>; the block defaults of
 * <code>simulink/bddefaults.xml</code> are added to the model. Line ends given as <code>SID#out:1</code> become
 * <code>SrcBlock</code>/<code>SrcPort</code> (<code>DstBlock</code>/<code>DstPort</code>). Stateflow
 * (<code>simulink/stateflow.xml</code>) is flattened: each machine, chart, state, junction, transition, data and
 * instance element becomes a section of <code>Stateflow</code> whose parent (<code>treeNode</code> or
 * <code>linkNode</code>) and <code>chart</code> come from the nesting; objects with an <code>SSID</code> get the id
 * <code>chartId:SSID</code>, as do the <code>SSID</code>s of transition ends.
 */
public final class SlxFileParser {

	/** The Stateflow object tags that become sections. */
	private static final Set<String> STATEFLOW_OBJECTS = Set.of("machine", "chart", "state",
			"junction", "transition", "data", "instance");

	/** Returns the root section holding the <code>Model</code> (or <code>Library</code>) and <code>Stateflow</code> sections. */
	public static ModelFileSection parse(byte[] content) throws IOException, SimulinkModelBuildingException {
		Map<String, byte[]> parts = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				parts.put(entry.getName(), zip.readAllBytes());
			}
		}
		ModelFileSection root = new ModelFileSection("");
		Element information = readPart(parts, "simulink/blockdiagram.xml");
		for (Element model = firstChild(information); model != null; model = nextSibling(model)) {
			ModelFileSection section = convert(model, parts);
			if (parts.containsKey("simulink/bddefaults.xml")) {
				section.getSections().addAll(convert(readPart(parts, "simulink/bddefaults.xml"), parts).getSections());
			}
			root.getSections().add(section);
		}
		if (parts.containsKey("simulink/stateflow.xml")) {
			ModelFileSection stateflow = new ModelFileSection("Stateflow");
			flattenStateflow(readPart(parts, "simulink/stateflow.xml"), null, null, stateflow, parts);
			root.getSections().add(stateflow);
		}
		return root;
	}

	/** Converts an element and its children into a section; systems given by reference are read from their part. */
	private static ModelFileSection convert(Element element, Map<String, byte[]> parts)
			throws IOException, SimulinkModelBuildingException {
		if (element.getTagName().equals("System") && element.hasAttribute("Ref")) {
			element = readPart(parts, "simulink/systems/" + element.getAttribute("Ref") + ".xml");
		}
		ModelFileSection section = new ModelFileSection(element.getTagName());
		setAttributesAndParameters(element, section);
		for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
			if (!child.getTagName().equals("P")) {
				section.getSections().add(convert(child, parts));
			}
		}
		if (section.getName().equals("System")) {
			Map<String, String> namesBySid = new HashMap<>();
			section.getSections("Block")
					.forEach(block -> namesBySid.put(block.getParameter("SID"), block.getParameter("Name")));
			section.getSections("Line").forEach(line -> resolveLineEnds(line, namesBySid));
		}
		return section;
	}

	/** Turns the <code>Src</code> and <code>Dst</code> parameters of a line and its branches into block names and ports. */
	private static void resolveLineEnds(ModelFileSection line, Map<String, String> namesBySid) {
		for (String end : new String[] { "Src", "Dst" }) {
			String value = line.getParameter(end);
			if (value != null && value.contains("#")) {
				String[] sidAndPort = value.split("#", 2);
				line.getParameters().put(end + "Block", namesBySid.get(sidAndPort[0]));
				line.getParameters().put(end + "Port", sidAndPort[1].replaceFirst("^(in|out):", ""));
			}
		}
		line.getSections("Branch").forEach(branch -> resolveLineEnds(branch, namesBySid));
	}

	/**
	 * Adds a section for each Stateflow object below the element, with its parent object's id and its chart's id
	 * (either <code>null</code> at the top). The object's nested elements other than <code>Children</code> (e.g.
	 * <code>eml</code>, <code>src</code>) become its sub-sections.
	 */
	private static void flattenStateflow(Element element, String parentId, String chartId, ModelFileSection stateflow,
			Map<String, byte[]> parts) throws IOException, SimulinkModelBuildingException {
		for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
			String tag = child.getTagName();
			if (!STATEFLOW_OBJECTS.contains(tag)) {
				flattenStateflow(child, parentId, chartId, stateflow, parts);
				continue;
			}
			ModelFileSection section = new ModelFileSection(tag);
			setAttributesAndParameters(child, section);
			String id = child.hasAttribute("SSID") ? chartId + ":" + child.getAttribute("SSID") : child.getAttribute("id");
			section.getParameters().put("id", id);
			if (parentId != null) {
				section.getParameters().put(tag.equals("state") ? "treeNode" : "linkNode", "[" + parentId + "]");
				section.getParameters().putIfAbsent(tag.equals("chart") ? "machine" : "chart",
						tag.equals("chart") ? parentId : String.valueOf(chartId));
			}
			for (Element nested = firstChild(child); nested != null; nested = nextSibling(nested)) {
				if (!Set.of("P", "Children").contains(nested.getTagName())) {
					ModelFileSection nestedSection = convert(nested, parts);
					String ssid = nestedSection.getParameters().remove("SSID");
					if (ssid != null) {
						nestedSection.getParameters().put("id", chartId + ":" + ssid);
					}
					section.getSections().add(nestedSection);
				}
			}
			stateflow.getSections().add(section);
			flattenStateflow(child, id, tag.equals("chart") ? id : chartId, stateflow, parts);
		}
	}

	/** Sets the element's attributes and <code>P</code> children as parameters of the section. */
	private static void setAttributesAndParameters(Element element, ModelFileSection section) {
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			section.getParameters().put(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Element child = firstChild(element, "P"); child != null; child = nextSibling(child)) {
			if (child.getTagName().equals("P")) {
				section.getParameters().put(child.getAttribute("Name"), child.getTextContent());
			}
		}
	}

	/** Returns the root element of a part. */
	private static Element readPart(Map<String, byte[]> parts, String name)
			throws IOException, SimulinkModelBuildingException {
		byte[] part = parts.get(name);
		if (part == null) {
			throw new SimulinkModelBuildingException("The model lacks the part " + name);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(part)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new SimulinkModelBuildingException("Malformed part " + name + ": " + e.getMessage(), e);
		}
	}

	/** Returns the first child element, <code>null</code> if none. */
	private static Element firstChild(Element element) {
		return nextElement(element.getFirstChild());
	}

	/** Returns the first child element with the given tag, <code>null</code> if none. */
	private static Element firstChild(Element element, String tag) {
		for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
			if (child.getTagName().equals(tag)) {
				return child;
			}
		}
		return null;
	}

	/** Returns the next sibling element, <code>null</code> if none. */
	private static Element nextSibling(Element element) {
		return nextElement(element.getNextSibling());
	}

	/** Returns the node if it is an element, else the next element sibling; <code>null</code> if none. */
	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	/** Prevents instantiation. */
	private SlxFileParser() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
