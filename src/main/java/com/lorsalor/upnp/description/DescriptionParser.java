package com.lorsalor.upnp.description;

import com.lorsalor.util.ServerNames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
	 * Trailing NUL bytes are dropped first: a close-delimited body can hand over its whole buffer.
	 *
	 * @return the root element, or null when the document cannot be parsed
	 */
	public static Element parse(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		byte[] bytes = out.toByteArray();
		int length = bytes.length;
		while (length > 0 && bytes[length - 1] == 0) {
			length--;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(bytes, 0, length)).getDocumentElement();
		} catch (SAXException e) {
			Logger.getLogger(ServerNames.serverName).warning("DescriptionParser.parse() " + e);
		} catch (ParserConfigurationException e) {
			Logger.getLogger(ServerNames.serverName).warning("DescriptionParser.parse() " + e);
		}
		return null;
	}
}
