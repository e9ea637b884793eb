/*
 * Turns an XML stream into its root DOM element. Parse and configuration failures are logged and
 * give null, while read errors still propagate as IOException.
 */
package com.lorsalor.upnp.description;

import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses a device description or SCPD into a DOM tree.
 */
public class DescriptionParser {

	/**
	 * @return the root element, or null when the document cannot be parsed
	 */
	public static Element parse(InputStream in) throws IOException {
		try {
			// A new factory and builder are made on every call.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (SAXException e) {
			Logger.getLogger(ServerNames.serverName).warning("DescriptionParser.parse() " + e);
		} catch (ParserConfigurationException e) {
			Logger.getLogger(ServerNames.serverName).warning("DescriptionParser.parse() " + e);
		}
		return null;
	}
}
