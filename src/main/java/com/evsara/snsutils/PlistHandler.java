package com.evsara.snsutils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an XML property list whose root is a dict. getMapResult gives that dict:
 * string, integer, real, date and data values as their text, true/false as Boolean, a nested
 * dict as a HashMap and an array as an ArrayList.
 */
public class PlistHandler extends DefaultHandler {
	private HashMap<String, Object> mapResult = new HashMap<String, Object>();
	/**
	 * Open dicts and arrays, innermost at the head. The root dict is mapResult itself.
	 */
	private LinkedList<Object> containers = new LinkedList<Object>();
	private StringBuilder text = new StringBuilder();
	private String key = null;

	public HashMap<String, Object> getMapResult() {
		return mapResult;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// the plist DTD is not needed to read the list, and is never fetched
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Reset at each start tag, so a value's text is only what was read since its own start
		// tag.
		text.setLength(0);
		if (qName.equals("dict")) {
			if (containers.isEmpty()) {
				// Only the outermost dict becomes the result. Nested ones are added to their
				// parent under the current key.
				containers.push(mapResult);
			} else {
				HashMap<String, Object> m = new HashMap<String, Object>();
				addValue(m);
				containers.push(m);
			}
		} else if (qName.equals("array")) {
			ArrayList<Object> a = new ArrayList<Object>();
			addValue(a);
			containers.push(a);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("dict") || qName.equals("array")) {
			containers.pop();
		} else if (qName.equals("key")) {
			// The key stays set until the next value in a dict uses it. Values added to arrays
			// ignore it.
			key = text.toString();
		} else if (qName.equals("true") || qName.equals("false")) {
			addValue(Boolean.valueOf(qName.equals("true")));
		} else if (!qName.equals("plist")) {
			addValue(text.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	private void addValue(Object value) {
		// A value with no open container is dropped.
		Object c = containers.peek();
		if (c instanceof Map) {
			((Map<String, Object>) c).put(key, value);
		} else if (c instanceof List) {
			((List<Object>) c).add(value);
		}
	}
}
