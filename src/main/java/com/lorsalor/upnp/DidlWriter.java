/*
 * Serializes one media item as a DIDL-Lite XML string for a UPnP renderer. toDidl writes a single
 * item element holding its title, an optional date, optional album art from the source renderer, a
 * UPnP class picked from the media type and a res element whose text is the resource path.
 * protocolInfo builds the res element's protocol string from the item's format. Serializer and
 * parser errors are printed and turn into a null result.
 */
package com.lorsalor.upnp;

import com.lorsalor.http.format.DateFormats;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.util.Durations;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writer for DIDL-Lite metadata formats for DLNA
 */
public class DidlWriter {
    public static MediaDetails parseNode(String didl) {
        return null;
    }

    /**
     * Gets DIDL-Lite metadata for the given entry.
     *
     * @param details    The entry to get metadata for.
     * @param ipAddress  The IP address of the requester.
     * @return an XML string of the DIDL metadata.
     */

    public static String toDidl(MediaDetails details, RendererBase source, InetAddress ipAddress, String resourcePath) {
        final String xml;
        try {
            final XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // Prefixes are bound before the first start tag, so DIDL-Lite becomes the default
            // namespace and dc and upnp are available for the child elements.
            serializer.setPrefix("", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            serializer.setPrefix("dc", "http://purl.org/dc/elements/1.1/");
            serializer.setPrefix("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            // name is reassigned at each start tag so the matching end tag reuses the same element
            // name.
            String name = "DIDL-Lite";
            serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", name);
            serializer.startTag(null,"item");
            // The hex form of the fingerprint: a fingerprint of 1000 gives "3e8".
            serializer.attribute(null, "id", Long.toHexString(details.getFingerprint()));
            serializer.attribute(null, "restricted", "0");
            // Every item gets the same fixed parentID value.
            serializer.attribute(null, "parentID", "SomeParent");

            serializer.startTag("http://purl.org/dc/elements/1.1/",name = "title");
            serializer.text(details.getName());
            serializer.endTag("http://purl.org/dc/elements/1.1/", name);

            final long modified = details.getTimestamp();
            // Long.MIN_VALUE marks a missing timestamp, and then the date element is left out.
            if (modified != Long.MIN_VALUE) {
                final String date = DateFormats.format(modified);
                serializer.startTag("http://purl.org/dc/elements/1.1/",name = "date");
                serializer.text(date);
                serializer.endTag("http://purl.org/dc/elements/1.1/", name);
            }

            String albumArtUri = source.getAlbumArtUri(details, ipAddress);
            // The album art element appears only when the source returns a URI.
            if(albumArtUri != null){
                serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", name = "albumArtURI");
                serializer.text(albumArtUri);
                serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", name);
            }

            serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", name = "class");
            final String className;
            // Only VIDEO, AUDIO and PHOTO map to a class; any other type throws a
            // RuntimeException, which none of the catch blocks below match, so it reaches the
            // caller.
            switch (details.getType()) {
                case VIDEO:
                    className = "object.item.videoItem.movie";
                    break;
                case AUDIO:
                    className = "object.item.audioItem.musicTrack";
                    break;
                case PHOTO:
                    className = "object.item.imageItem.photo";
                    break;
                default:
                    throw new RuntimeException("Uknown media type: "+details.getType());
            }
            serializer.text(className);
            serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", name);

            serializer.startTag(null,name = "res");
            // A duration is written only when positive, and a resolution only when dimensions are
            // known; size is always written.
            if (details.getDurationMs() > 0) {
                serializer.attribute(null, "duration", Durations.formatDuration(details.getDurationMs()));
            }
            if (details.getDimensions() != null) {
                serializer.attribute(null, "resolution", MediaUtils.formatDimensions(details.getDimensions()));
            }
            serializer.attribute(null, "size", Long.toString(details.getLength()));
            serializer.attribute(null, "protocolInfo", protocolInfo(details));
            serializer.text(resourcePath);
            serializer.endTag(null, name);
            serializer.endTag(null,"item");
            serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");
            // Ends the document so all pending output reaches the StringWriter before it is read.
            serializer.endDocument();
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
        return xml;
    }

    private static String protocolInfo(MediaDetails details) {
        final String format = details.getFormat();
        String dlnaProfile = null;
        if ("audio/mpeg".equals(format)) {
            dlnaProfile = "MP3";
        } else if ("audio/mpeg".equals(format)) {
            dlnaProfile = "AAC_ISO";
        }

        // Builds a four-field string; for "image/jpeg" it gives "http-get:*:image/jpeg:" followed
        // by the fixed OP and FLAGS parameters, and for "audio/mpeg" a "DLNA.ORG_PN=MP3;" part
        // comes before them.
        StringBuilder builder = new StringBuilder("http-get:*:");
        builder.append(format);
        builder.append(':');
        if (dlnaProfile != null) {
            builder.append("DLNA.ORG_PN=");
            builder.append(dlnaProfile);
            builder.append(';');
        }
        builder.append("DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        return builder.toString();
    }
}
