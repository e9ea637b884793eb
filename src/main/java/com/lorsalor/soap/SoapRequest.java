/*
 * Builds SOAP envelopes for UPnP actions and reads values from replies, as a lazily created
 * singleton shared by the blocking and asynchronous clients. buildRequest serializes an action's
 * in-arguments, looked up in the device's service description, and can cache the resulting bytes
 * per action name. parseResponse uses a namespace-aware pull parser to copy element texts after
 * the action's Response element into a map. extractRelTime instead scans raw bytes for the RelTime
 * element without parsing.
 */
package com.lorsalor.soap;

import com.lorsalor.upnp.model.Action;
import com.lorsalor.upnp.model.Argument;
import com.lorsalor.upnp.model.Service;
import com.lorsalor.upnp.model.StateVariable;
import com.lorsalor.upnp.device.DeviceService;
import com.lorsalor.util.PatternMatcher;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SoapRequest  {
    private static SoapRequest instance;

    public static String relTimeKey = "RelTime";
    /**
     * Pattern searched for by relTimeMatcher; its length also marks where the scan for the value
     * starts.
     */
    private static byte[] relTimeBytes = relTimeKey.getBytes();

    public static SoapRequest getInstance() {
        if (instance == null) {
            instance = new SoapRequest();
        }
        return instance;
    }

    /**
     * Keyed by action name only, so a cached envelope is returned unchanged whatever arguments or
     * service a later call with cacheRequest passes.
     */
    private final HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

    private final PatternMatcher relTimeMatcher = new PatternMatcher(relTimeBytes);

    private SoapRequest() {
        super();
    }

    public byte[] buildRequest(String actionName, Map<String, String> args, DeviceService ds, boolean cacheRequest) {
        byte[] data = null;
        try {
            if (cacheRequest) {
                data = cache.get(actionName);
            }
            if (data != null) {
                return data;
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlSerializer serializer = factory.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.setPrefix("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
            serializer.setPrefix("dt", "urn:schemas-microsoft-com:datatypes");
            serializer.startDocument(null, null);
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.attribute("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            // Binds prefix m to the service type, so the action element is written as m:actionName
            // in that namespace.
            serializer.setPrefix("m", ds.serviceType);
            serializer.startTag(ds.serviceType, actionName);
            Service service = ds.getServiceDetail();
            Action action = service.getAction(actionName);
            Map<String, StateVariable> varMap = service.getServiceVariableMap();
            for (Argument arg : action.argumentList) {
                // Only in-direction arguments enter the request. Each gets a dt type attribute
                // when its related state variable is known, and its text comes from args by
                // argument name.
                if ("in".equals(arg.direction)) {
                    serializer.startTag(null, arg.name); //Not sure we need a new namespace
                    StateVariable sv = varMap.get(arg.relatedStateVariable);
                    if (sv != null) {
                        serializer.attribute("urn:schemas-microsoft-com:datatypes", "dt", sv.dataType);
                    }
                    serializer.text(args.get(arg.name));
                    serializer.endTag(null, arg.name);
                }
            }
            serializer.endTag(ds.serviceType, actionName);
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            serializer.endDocument();

            data = writer.toString().getBytes();
            if (cacheRequest) {
                cache.put(actionName, data);
            }

        } catch (IOException ioe) {
            // Serializer errors are logged rather than thrown; data is still null at that point,
            // so the caller receives null.
            Logger.getLogger(ServerNames.serverName).warning("SoapRequest.getRequest() " + ioe);
        } catch (XmlPullParserException xppe) {
            Logger.getLogger(ServerNames.serverName).warning("SoapRequest.getRequest() " + xppe);
        }
        return data;
    }

    public void parseResponse(InputStream in, String actionName, HashMap<String, String> map) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(in, null);
            parseElements(parser, actionName, map);
        } catch (XmlPullParserException xpe) {
            // Malformed or truncated XML fails the request, so no partial map counts as a reply.
            throw new IOException(xpe);
        }
    }

    /**
     * Records every start tag after the <actionName>Response element as name to text, e.g.
     * after PlayResponse for "Play". Nothing before that element is recorded, and nextText expects
     * text-only elements.
     */
    private void parseElements(XmlPullParser parser, String actionName, HashMap<String, String> map) throws XmlPullParserException, IOException {
        int type;
        boolean startRecording = false;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    String value;
                    String key = parser.getName();
                    if (startRecording) {
                        value = parser.nextText();
                        // A repeated element name overwrites the earlier value in the map.
                        map.put(key, value);
                    } else {
                        // Matches the local name only, because the parser is namespace-aware; for
                        // example, PlayResponse matches whatever prefix the reply uses.
                        startRecording = key.equals(actionName + "Response");
                    }
                    break;
            }
        }
    }

    //Extracts the RelTime element text without a full XML parse.
    public void extractRelTime(byte[] body, HashMap<String, String> map) {
        // Takes the first occurrence of the bytes RelTime anywhere in the body, which is normally
        // the name inside the opening tag.
        int relTimeIdx = relTimeMatcher.indexOf(body);
        // If the name is absent, or no '<' follows it, the map is left unchanged.
        if (relTimeIdx >= 0) {
            int tagStart = -1;
            // Scans forward from the end of the match. Each '>' resets the value start, and the
            // first '<' ends the value. For example, in <RelTime>0:01:23</RelTime> the '>' sets
            // the start and the value stored is 0:01:23.
            for (int i = relTimeIdx+relTimeBytes.length; i < body.length; i++) {
                if (body[i] == '>') {
                    tagStart = i + 1;
                } else if (body[i] == '<') {
                    String value = new String(body, tagStart, i-tagStart);
                    map.put(relTimeKey, value);
                    break;
                }
            }

        }
    }
}
