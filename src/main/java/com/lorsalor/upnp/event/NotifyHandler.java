/*
 * Answers one event notification request on a channel. Once the request has been fully read, the
 * XML body's property elements are collected into a name-to-value map and passed to the
 * subscription. A LastChange property is parsed as its own document, and its values are applied
 * per InstanceID. The reply has no body: 200 when a subscription matched, otherwise 412, and
 * keep-alive is always off.
 */
package com.lorsalor.upnp.event;

import com.lorsalor.http.HttpConnection;
import com.lorsalor.http.HttpHeaderUtil;
import com.lorsalor.http.response.ChannelResponse;
import com.lorsalor.upnp.model.Subscription;
import com.lorsalor.util.ServerNames;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the HTTP server implementation for events.
 * 
 */
public class NotifyHandler extends ChannelResponse {
	/**
	 * Null when the SID matched nothing; then the body is not parsed and a 412 reply is built.
	 */
	private Subscription subscription;

	public NotifyHandler(Subscription pSubscription) {
		subscription = pSubscription;
	}

	@Override
	public void start(SelectionKey pKey, HttpConnection pConnection) {
		super.start(pKey, pConnection);
	}

	@Override
	protected StringBuilder buildHeaders() {
		// On 412 an explicit Connection close header is always added; on 200 it is added only when
		// the request asked to close.
		setKeepAlive(false);
		StringBuilder sb;
		if (subscription == null) {
			sb = new StringBuilder("HTTP/1.1 "
					+ HttpURLConnection.HTTP_PRECON_FAILED
					+ " Precondition Failed\r\n");
			addConnectionCloseHeader(sb);
		} else {
			sb = new StringBuilder("HTTP/1.1 " + HttpURLConnection.HTTP_OK
					+ " OK\r\n");
			if (connection.getRequest().isCloseRequested()) {
				addConnectionCloseHeader(sb);
			}
		}
		// The zero Content-Length matches writeBody, which writes nothing.
		return sb.append("Server: ExampleServer/1.0\r\n").append(HttpHeaderUtil.dateHeader())
				.append("Content-Length: 0\r\n").append("\r\n");
	}

	@Override
	protected boolean readRequest(SelectionKey pKey, SocketChannel pChannel)
			throws IOException {
		// The body is parsed only when the request is complete and a subscription exists, so
		// partial reads pass straight through.
		boolean complete = super.readRequest(pKey, pChannel);
		if (complete && subscription != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser p = factory.newPullParser();
				HashMap<String, String> values = new HashMap<String, String>();
				// A null encoding lets the parser detect the encoding from the document itself.
				p.setInput(new ByteArrayInputStream(inBuffer.array()), null);
				int eventType = p.next();
				boolean inProperty = false;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = p.getName();
						// Inside a property, the first start tag names the variable, and nextText
						// reads its text up to its end tag. For example, property then Volume 20
						// stores Volume=20. Clearing inProperty makes later tags wait for the next
						// property element.
						if (inProperty) {
							String value = p.nextText();
							// LastChange carries a nested document, which is parsed with a fresh
							// parser from the same namespace-aware factory instead of being stored
							// as text.
							if ("LastChange".equals(name)) {
								if (value != null && value.length() > 0) {
									parseEvent(value,
											factory.newPullParser());
								}
							} else {
								values.put(name, value);
							}
							inProperty = false;
						} else if (name.equals("property")) {
							inProperty = true;
						}
					}
					eventType = p.next();
				}
				// Plain properties are applied with a null instance, after any LastChange
				// instances have been applied.
				subscription.setStateValues(null, values);
			} catch (XmlPullParserException pEx) {
				Logger.getLogger(ServerNames.serverName).warning(
						"NotifyHandler.processResponseBody() " + pEx);
			}
		}
		return complete;
	}

	@Override
	protected boolean writeBody(SelectionKey pKey, SocketChannel pChannel) {
		return true;
	}

	/**
	 * Parses a LastChange document up to the closing Event tag or the end of the document, passing the values of each InstanceID on.
	 */
	private void parseEvent(String pResponse, XmlPullParser pParser)
			throws IOException, XmlPullParserException {
		pParser.setInput(new StringReader(pResponse));
		// Values are gathered per InstanceID. Each new InstanceID flushes the previous instance's
		// map, and the last map is flushed after the loop. For example, InstanceID val 0
		// containing Volume val 5 gives instance 0 with Volume=5.
		Integer instanceId = null;
		HashMap<String, String> values = null;
		int eventType = pParser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& (eventType != XmlPullParser.END_TAG
				|| !"Event".equals(pParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = pParser.getName();
				if (name.equals("InstanceID")) {
					if (values != null) {
						subscription.setStateValues(instanceId, values);
					}
					String instanceValue = pParser.getAttributeValue(null, "val");
					// A missing or non-numeric val aborts the whole LastChange document with an
					// XmlPullParserException.
					try {
						instanceId = Integer.valueOf(instanceValue);
					} catch (NumberFormatException pEx) {
						throw new XmlPullParserException("Invalid InstanceID: "
								+ instanceValue, pParser, pEx);
					}
					values = new HashMap<String, String>();
				} else if (instanceId != null) {
					values.put(name, pParser.getAttributeValue(null, "val"));
				}
			}
			eventType = pParser.next();
		}
		if (values != null) {
			subscription.setStateValues(instanceId, values);
		}
	}
	@Override
	protected void closeConnection(SelectionKey pKey) {
		super.closeConnection(pKey);
	}
}
