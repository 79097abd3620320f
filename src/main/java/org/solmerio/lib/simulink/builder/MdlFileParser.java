package org.solmerio.lib.simulink.builder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the sections of a model file in the text format (<code>.mdl</code>): each line opens a section
 * (<code>Name {</code>), closes one (<code>}</code>), or sets a parameter (<code>Name value</code>, the value
 * possibly a quoted string with escapes); a line holding only a quoted string continues the previous parameter's
 * string. Empty lines and lines starting with <code>#</code> are skipped.
 */
public final class MdlFileParser {

	/** Returns the root section (named after the file), holding the file's top-level sections. */
	public static ModelFileSection parse(String content) throws SimulinkModelBuildingException {
		ModelFileSection root = new ModelFileSection("");
		Deque<ModelFileSection> open = new ArrayDeque<>();
		open.push(root);
		String lastParameter = null;
		String[] lines = content.split("\\r?\\n|\\r");
		for (int lineNumber = 1; lineNumber <= lines.length; lineNumber++) {
			String line = lines[lineNumber - 1].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.endsWith("{") && !line.startsWith("\"")) {
				ModelFileSection section = new ModelFileSection(line.substring(0, line.length() - 1).trim());
				open.peek().getSections().add(section);
				open.push(section);
				lastParameter = null;
			} else if (line.equals("}")) {
				if (open.size() == 1) {
					throw new SimulinkModelBuildingException("Unmatched '}' in line " + lineNumber);
				}
				open.pop();
				lastParameter = null;
			} else if (line.startsWith("\"")) {
				if (lastParameter == null) {
					throw new SimulinkModelBuildingException("String without parameter in line " + lineNumber);
				}
				open.peek().getParameters().merge(lastParameter, unquote(line, lineNumber), String::concat);
			} else {
				String[] parts = line.split("\\s+", 2);
				lastParameter = parts[0];
				String value = parts.length > 1 ? parts[1] : "";
				if (value.startsWith("\"")) {
					value = unquote(value, lineNumber);
				}
				open.peek().getParameters().put(lastParameter, value);
			}
		}
		if (open.size() != 1) {
			throw new SimulinkModelBuildingException("Section " + open.peek().getName() + " is not closed");
		}
		return root;
	}

	/** Returns the content of a quoted string with its escapes (<code>\n</code>, <code>\t</code>, <code>\"</code>, …) resolved. */
	private static String unquote(String quoted, int lineNumber) throws SimulinkModelBuildingException {
		if (quoted.length() < 2 || !quoted.endsWith("\"")) {
			throw new SimulinkModelBuildingException("Unterminated string in line " + lineNumber);
		}
		StringBuilder result = new StringBuilder();
		for (int i = 1; i < quoted.length() - 1; i++) {
			char character = quoted.charAt(i);
			if (character == '\\' && i + 1 < quoted.length() - 1) {
				character = quoted.charAt(++i);
				switch (character) {
				case 'n' -> result.append('\n');
				case 't' -> result.append('\t');
				case 'r' -> result.append('\r');
				default -> result.append(character);
				}
			} else {
				result.append(character);
			}
		}
		return result.toString();
	}

	/** Prevents instantiation. */
	private MdlFileParser() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
