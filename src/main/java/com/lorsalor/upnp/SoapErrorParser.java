/*
 * Builds the IOException for an HTTP error response carrying a SOAP fault. The body is parsed as
 * namespace-aware XML, and the text of any errorCode and errorDescription elements is kept. If
 * neither is found, the parent's generic error is returned instead.
 */
package com.lorsalor.upnp;

import com.lorsalor.http.response.HttpErrorFactory;
import com.lorsalor.source.model.NamedItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapErrorParser extends HttpErrorFactory{
    public static final SoapErrorParser INSTANCE2 = new SoapErrorParser();

    @Override
    protected IOException createException(int statusCode, byte[] errorBody) {
        String code = null, description = null;
        // A null body skips parsing and goes straight to the parent's exception.
        if (errorBody != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new ByteArrayInputStream(errorBody), "utf-8");
                String name;
                // Every start tag in the document is checked, so a later errorCode or
                // errorDescription overwrites an earlier one.
                for(int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()){
                    if(type == XmlPullParser.START_TAG){
                        name = parser.getName();
                        // Local names are matched ignoring case and namespace.
                        if(name.equalsIgnoreCase("errorCode")){
                            code = parser.nextText();
                        }else if(name.equalsIgnoreCase("errorDescription")){
                            description = parser.nextText();
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure keeps whatever values were read before it.
                e.printStackTrace();
            }
        }

        // A body with errorCode 701 and no description, on status 500, yields NamedItem(500,
        // "701", null).
        return code == null && description == null ? super.createException(statusCode, errorBody) :
                new NamedItem(statusCode, code, description);
    }
}
