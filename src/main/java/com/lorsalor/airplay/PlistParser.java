/*
 * Turns an XML body made of dict, key, array, string, integer, real, true and false elements into
 * nested Java maps, lists, Strings, Integers, Floats and Booleans. parse scans to the first dict
 * start tag and hands the pull parser to a DictParser. Each element parser is entered with the
 * parser on its start tag and leaves it on that element's end tag, so the container parsers can
 * look up each child's parser by tag name in the shared parsers map and call it recursively.
 * Unknown elements are stepped over by SKIP_PARSER, and an XmlPullParserException or IOException
 * makes parse return null.
 */
package com.lorsalor.airplay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlistParser
{
    // Skips an unknown element together with all of its children
    private static final ElementParser SKIP_PARSER = new ElementParser()
    {
        @Override
        public Void parse(final XmlPullParser parser, final String key)
                throws IOException, XmlPullParserException
        {
            // count is the depth of open children below the element being skipped: for <a><b/></a>
            // entered on <a>, the events are START b (count 1), END b (count 0), then END a, which
            // ends the loop because count is 0.
            int count = 0;
            while (true)
            {
                final int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG)
                {
                    if (count == 0)
                    {
                        break;
                    }
                    count--;
                }
                else if (eventType == XmlPullParser.START_TAG)
                {
                    count++;
                }
            }
            return null;
        }
    };

    /**
     * Each tag name gets its own parser instance. key and string both yield the element text, and
     * true and false each get a BooleanParser, which turns the tag name itself into the value.
     */
    public PlistParser()
    {
        parsers.put("dict", new DictParser());
        parsers.put("key", new StringParser());
        parsers.put("string", new StringParser());
        parsers.put("true", new BooleanParser());
        parsers.put("false", new BooleanParser());
        parsers.put("real", new RealParser());
        parsers.put("integer", new IntegerParser());
        parsers.put("array", new ArrayParser());
    }

    /**
     * Reads only the first bodyLength bytes of body. Everything before the first dict start tag,
     * such as the XML declaration or an enclosing root element, is passed over, and nothing after
     * that dict's end tag is read. Returns null when no dict appears or parsing throws one of the
     * two caught exceptions.
     */
    public Map<String, Object> parse(byte[] body, int bodyLength)
    {
        final ByteArrayInputStream is = new ByteArrayInputStream(body, 0, bodyLength);
        try
        {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the pull parser detect the encoding from the input.
            parser.setInput(is, null);
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    final String key = parser.getName();
                    if ("dict".equals(key))
                    {
                        return ((DictParser) parsers.get(key)).parseDict(parser, key);
                    }
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
        return null;
    }

    /**
     * Although declared below the constructor, this initializer runs before the constructor body,
     * so the puts there find the map. The inner DictParser and ArrayParser read it to find the
     * parser for each nested element.
     */
    private final HashMap<String, ElementParser> parsers = new HashMap<String, ElementParser>();

    /**
     * Called with the parser on the element's start tag and key set to its tag name; it must
     * return with the parser on the matching end tag so the enclosing parser continues at the
     * right place.
     */
    interface ElementParser<T>
    {
        T parse(final XmlPullParser parser, final String key) throws IOException, XmlPullParserException;
    }

    class DictParser implements ElementParser
    {
        @Override
        public Object parse(final XmlPullParser parser, final String key)
                throws IOException, XmlPullParserException
        {
            return parseDict(parser, key);
        }

        /**
         * Values are paired with the most recent key element: <key>a</key><integer>1</integer>
         * puts a=1. A later value under the same key replaces the earlier one, a value seen before
         * any key goes under the null key, and a skipped element stores nothing but leaves
         * currentKey set for the next value.
         */
        public Map<String, Object> parseDict(final XmlPullParser parser, final String key)
                throws IOException, XmlPullParserException
        {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            String currentKey = null;
            while (true)
            {
                final int eventType = parser.next();
                switch (eventType)
                {
                    case XmlPullParser.END_TAG:
                        // Children consume their own end tags, so the first END_TAG seen here
                        // closes the dict itself.
                        return map;
                    case XmlPullParser.START_TAG:
                        final String elementName = parser.getName();
                        final ElementParser elementParser = parsers.get(elementName);
                        if (elementParser != null)
                        {
                            final Object value = elementParser.parse(parser, elementName);
                            if ("key".equals(elementName))
                            {
                                currentKey = (String) value;
                            }
                            else
                            {
                                map.put(currentKey, value);
                            }
                        }
                        else
                        {
                            SKIP_PARSER.parse(parser, elementName);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between elements is ignored; any other text throws, which
                        // parse turns into a null result.
                        if (!parser.isWhitespace())
                        {
                            throw new IOException("Unexpected text: " + parser.getText());
                        }
                }
            }
        }
    }

    // String, Float, Integer
    static abstract class ValueParser<T> implements ElementParser<T>
    {
        /**
         * Accepts exactly one TEXT event followed by the end tag. An empty element such as
         * <string></string> yields END_TAG first and throws with that event code, as does a child
         * element inside the value.
         */
        @Override
        public T parse(final XmlPullParser parser, final String key) throws IOException, XmlPullParserException
        {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT)
            {
                final String text = parser.getText();
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG)
                {
                    return convert(text);
                }
            }
            throw new IOException("Unexpected event: " + eventType);
        }

        protected abstract T convert(final String text);
    }

    static class StringParser extends ValueParser<String>
    {
        @Override
        protected String convert(final String text)
        {
            return text;
        }
    }

    static class RealParser extends ValueParser<Float>
    {
        @Override
        protected Float convert(final String text)
        {
            // Float.parseFloat throws NumberFormatException on text it cannot read; parse catches
            // only XML and IO exceptions, so it reaches the caller.
            return Float.parseFloat(text);
        }
    }

    static class BooleanParser implements ElementParser<Boolean>
    {
        @Override
        public Boolean parse(final XmlPullParser parser, final String key)
                throws IOException, XmlPullParserException
        {
            // Only empty elements such as <true/> are accepted; any content throws.
            // Boolean.valueOf maps the tag name true to TRUE and false to FALSE.
            final int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG)
            {
                throw new IOException("Unexpected event: " + eventType);
            }
            return Boolean.valueOf(key);
        }
    }

    static class IntegerParser extends ValueParser<Integer>
    {
        @Override
        protected Integer convert(final String text)
        {
            // Integer.parseInt throws NumberFormatException for text such as 1.5 or numbers beyond
            // the int range, and that exception reaches the caller of parse.
            return Integer.parseInt(text);
        }
    }

    class ArrayParser implements ElementParser
    {
        @Override
        public Object parse(final XmlPullParser parser, final String key)
                throws IOException, XmlPullParserException
        {
            return parseArray(parser, key);
        }

        /**
         * Collects child values in document order. Unknown children are skipped without a
         * placeholder, so later indexes shift down past them. Like parseDict, it returns on the
         * first END_TAG it sees, which is the array's own.
         */
        public List<Object> parseArray(final XmlPullParser parser, final String key)
                throws IOException, XmlPullParserException
        {
            final ArrayList<Object> list = new ArrayList<Object>();
            while (true)
            {
                final int eventType = parser.next();
                switch (eventType)
                {
                    case XmlPullParser.END_TAG:
                        return list;
                    case XmlPullParser.START_TAG:
                        final String elementName = parser.getName();
                        final ElementParser elementParser = parsers.get(elementName);
                        if (elementParser != null)
                        {
                            final Object value = elementParser.parse(parser, elementName);
                            list.add(value);
                        }
                        else
                        {
                            SKIP_PARSER.parse(parser, elementName);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (!parser.isWhitespace())
                        {
                            throw new IOException("Unexpected text: " + parser.getText());
                        }
                }
            }
        }
    }
}
