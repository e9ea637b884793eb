/*
 * Performs a blocking SOAP call. It builds the envelope with the shared SoapRequest and POSTs it
 * to the service's controlURL, resolved against the device base URL. On HTTP 200 it hands the
 * connection to readResponse, which subclasses may override, to fill a map of reply values.
 * Non-200 replies are logged and thrown as the ErrorMapper's exception. A connection that was
 * opened is disconnected in the finally block, on success or failure.
 */
package com.lorsalor.soap;

import com.lorsalor.upnp.device.DeviceService;
import com.lorsalor.http.client.HttpConnection;
import com.lorsalor.http.response.ErrorMapper;
import com.lorsalor.util.ServerNames;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SoapClient {

    private final ErrorMapper errorFactory;

    public SoapClient(ErrorMapper errorFactory) {
        this.errorFactory = errorFactory;
    }

    public Map<String, String> sendRequest(String actionName, Map<String, String> args, DeviceService ds,
                                           boolean cacheRequest) throws IOException {
        long t0 = System.currentTimeMillis();
        HashMap<String, String> map = new HashMap<String, String>();
        byte[] data;
        HttpURLConnection http = null;
        SoapRequest request = SoapRequest.getInstance();
        data = request.buildRequest(actionName, args, ds, cacheRequest);
        try {
            URL controlUrl = new URL(ds.baseUrl, ds.controlURL);
            http = (HttpURLConnection) controlUrl.openConnection();
            http.setConnectTimeout(500); //500ms
            http.setReadTimeout(10000); //10s
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            http.setRequestProperty("SOAPAction", "\"" + ds.serviceType + "#" + actionName + "\"");
            http.setUseCaches(false);
            http.setRequestProperty("Content-Length", Integer.toString(data.length));
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the status line.
            OutputStream os = http.getOutputStream();

            os.write(data);
            os.close();

            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                readResponse(http, actionName, map);
            }
            else {
                Logger.getLogger(ServerNames.serverName).warning("SoapRequest: " + actionName + " HTTP Response:" + code);
                throw errorFactory.toException(http);
            }
        } finally {
            disconnect(http);
        }
        return map;
    }

    protected void readResponse(HttpURLConnection http, String actionName, HashMap<String, String> map) throws IOException {
        InputStream in = http.getInputStream();
        // With a known length the stream is wrapped by HttpConnection.bufferBody using that
        // length; with -1 the raw stream is parsed directly.
        if (http.getContentLength() > 0) {
            in = HttpConnection.bufferBody(in,  http.getContentLength());
        }
        SoapRequest.getInstance().parseResponse(in, actionName, map);
        // Reached only when parsing succeeds; after an exception the connection is still released
        // by the disconnect in sendRequest.
        in.close();
    }

    private void disconnect(HttpURLConnection http) {
        if (http != null) {
            http.disconnect();
        }
    }
}
