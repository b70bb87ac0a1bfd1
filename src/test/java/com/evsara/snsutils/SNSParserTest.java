/*
 * Feeds the parsers text built in place and checks the maps they return: CSVReader reads through a
 * Reader, and PlistHandler runs as a SAX handler on the JDK parser. SNSClassCaller is tried on JDK
 * classes.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The CSV tables and plists read from raw resources, and the reflective plugin lookup.
 */
public class SNSParserTest {

	@Test
	public void csvRowsKeyedByFirstColumn() throws Exception {
		// One text for several rules: a BOM before the header, CRLF ends, a quoted delimiter, a
		// blank line, doubled quotes, a quoted line break and a short row.
		String text = "\uFEFFID;en;fr\r\n"
				+ "ok;OK;\"D'accord; oui\"\r\n"
				+ "\r\n"
				+ "quote;\"say \"\"hi\"\"\";\"two\nlines\"\r\n"
				+ "short;Short\n";
		JSONObject dict = CSVReader.readCSVFileIntoDictionary(new StringReader(text), ';');
		// The blank line makes no row, so three rows give three entries keyed by their ID column.
		assertEquals(3, dict.length());
		assertEquals("ok", dict.getJSONObject("ok").getString("ID"));
		assertEquals("D'accord; oui", dict.getJSONObject("ok").getString("fr"));
		assertEquals("say \"hi\"", dict.getJSONObject("quote").getString("en"));
		assertEquals("two\nlines", dict.getJSONObject("quote").getString("fr"));
		// A row shorter than the header gets "" for the missing columns.
		assertEquals("", dict.getJSONObject("short").getString("fr"));

		// With LF ends and no final line break, the last row is still read.
		dict = CSVReader.readCSVFileIntoDictionary(new StringReader("ID,ItemName,Quantity\ncoin1,coin,100"), ',');
		assertEquals("100", dict.getJSONObject("coin1").getString("Quantity"));
	}

	@Test
	public void plistRootDict() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n"
				+ "\t<key>FR</key>\n\t<string>France</string>\n"
				+ "\t<key>US</key>\n\t<string>United States</string>\n"
				+ "\t<key>code</key>\n\t<integer>33</integer>\n"
				+ "\t<key>on</key>\n\t<true/>\n"
				+ "\t<key>sub</key>\n\t<dict><key>a</key><string>b</string></dict>\n"
				+ "\t<key>list</key>\n\t<array><string>x</string><string>y</string></array>\n"
				+ "\t<key>after</key>\n\t<string>z</string>\n"
				+ "</dict>\n</plist>\n";
		PlistHandler handler = new PlistHandler();
		SAXParserFactory.newInstance().newSAXParser()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		HashMap<String, Object> map = handler.getMapResult();
		// The nested dict and the array count as one root entry each, and "after" still lands in
		// the root.
		assertEquals(7, map.size());
		assertEquals("France", map.get("FR"));
		assertEquals("United States", map.get("US"));
		// Integers come back as strings.
		assertEquals("33", map.get("code"));
		assertEquals(Boolean.TRUE, map.get("on"));
		assertEquals("b", ((HashMap<?, ?>) map.get("sub")).get("a"));
		assertEquals(Arrays.asList("x", "y"), map.get("list"));
		assertEquals("z", map.get("after"));
	}

	@Test
	public void classCallerGivesNullForAbsentClassOrMethod() {
		// A missing class and a class without the method both give null.
		assertNull(SNSClassCaller.callStaticMethod("com.evsara.snsutils.SNSNoSuchHelper", "getHelper"));
		assertNull(SNSClassCaller.callStaticMethod("java.lang.System", "getHelper"));
		assertEquals(System.lineSeparator(), SNSClassCaller.callStaticMethod("java.lang.System", "lineSeparator"));
		assertEquals(3, SNSClassCaller.callObjectMethod("abc", "length"));
		// An argument that no method takes also gives null.
		assertNull(SNSClassCaller.callObjectMethod("abc", "noSuchMethod", 1));
	}
}
