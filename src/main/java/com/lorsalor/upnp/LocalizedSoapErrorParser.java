/*
 * Turns a failed SOAP response into a UpnpException whose message is the localized string for the
 * given resource id, with the parsed SOAP error as its cause.
 */
package com.lorsalor.upnp;

import android.content.Context;

import com.lorsalor.upnp.error.UpnpException;

import java.io.IOException;
import java.net.HttpURLConnection;

public class LocalizedSoapErrorParser extends SoapErrorParser{
    private final int messageId;
    private final Context context;

    public LocalizedSoapErrorParser(int messageId, Context context) {
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public IOException toException(HttpURLConnection connection) {
        // The parent's parsed exception is kept as the cause, so the renderer's code and
        // description stay available beneath the localized message.
        return new UpnpException(context.getString(messageId), super.toException(connection));
    }
}
