/*
 * Sends one SOAP action asynchronously and routes its outcome to a SoapCallback. sendAction builds
 * the envelope through the shared SoapRequest, queues a POST on the selector thread and returns at
 * once. The selector later calls onComplete or onError on this object, which acts as the
 * connection listener. A 200 reply is parsed into a map keyed by element name and passed to
 * onSuccess; any other status, a parse error or a connection failure reaches onFailure.
 */
package com.lorsalor.soap;

import com.lorsalor.http.SelectorThread;
import com.lorsalor.upnp.device.DeviceService;
import com.lorsalor.http.client.async.AsyncHttpConnection;
import com.lorsalor.http.client.async.ConnectionListener;
import com.lorsalor.http.response.ErrorMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SoapActionRequest implements ConnectionListener {
    private final String actionName;
    private final SoapCallback callback;
    private final ErrorMapper errorFactory;

    public SoapActionRequest(String actionName, SoapCallback callback, ErrorMapper errorFactory) {
        this.actionName = actionName;
        this.callback = callback;
        this.errorFactory = errorFactory;
    }

    public void sendAction(Map<String, String> arguments, DeviceService ds, boolean cacheRequest) throws IOException {
        SoapRequest request = SoapRequest.getInstance();
        // Checked before building, since buildRequest reads the action's argument list from the
        // service detail.
        if (ds.getServiceDetail() == null) {
            throw new IOException("Service call without serviceDetail() present");
        }
        byte[] data = request.buildRequest(actionName, arguments, ds, cacheRequest);
        try {
            URL controlUrl = new URL(ds.baseUrl, ds.controlURL);
            AsyncHttpConnection connection = new AsyncHttpConnection(controlUrl, this);
            connection.setConnectTimeout(500);
            connection.setReadTimeout(5000);
            connection.setMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.addHeader("SOAPAction", "\"" + ds.serviceType + "#" + actionName + "\"");
            connection.addHeader("Content-Length", Integer.toString(data.length));
            connection.setBody(data);
            // Only queued here; the reply arrives later on the selector thread through onComplete
            // or onError.
            SelectorThread.getInstance().enqueue(connection);
        } catch (IOException ioe) {
            // URL or connection setup failures go to the callback instead of being thrown, so the
            // caller sees the same failure path as for later network errors.
            onError(null, ioe);
        }
    }

    /**
     * Response values are put into map keyed by element name; I/O and parse errors are reported
     * through onError, and false is returned.
     */
    protected boolean parseResponse(byte[] body, String actionName, HashMap<String, String> map) {
        try {
            SoapRequest.getInstance().parseResponse(new ByteArrayInputStream(body), actionName, map);
            return true;
        } catch (IOException ioe) {
            onError(null, ioe);
            return false;
        }
    }

    @Override
    public void onComplete(AsyncHttpConnection connection) {
        HashMap<String, String> map = new HashMap<String, String>();
        byte[] data = connection.getBodyArray();
        int code = connection.getStatusCode();
        if (code == HttpURLConnection.HTTP_OK) {
            // When parsing fails, parseResponse has already reported through onError, so skipping
            // onSuccess reports each request only once.
            if (parseResponse(data, actionName, map)) {
                callback.onSuccess(this, map);
            }
        } else {
            // The ErrorMapper turns the non-200 reply into the exception handed to the callback.
            IOException exception = errorFactory.toException(connection);
            callback.onFailure(this, exception);
        }

    }

    @Override
    public void onError(AsyncHttpConnection connection, IOException exception) {
        callback.onFailure(this, exception);
    }
}
