/*
 * Player that pauses by sending a SOAP Pause action to the renderer's transport service and then
 * records the playback position.
 */
package com.lorsalor.upnp;

import android.content.Context;

import com.lorsalor.gallerycast.R;
import com.lorsalor.upnp.device.DeviceInfo;
import com.lorsalor.upnp.device.DeviceInfoManager;
import com.lorsalor.soap.SoapClient;
import com.lorsalor.upnp.model.Subscription;

import java.io.IOException;
import java.util.HashMap;

public class PauseSession extends UpnpPlayer {

    protected PauseSession(DeviceInfo device, Context context,
            ProtocolRenderer server, Subscription protocolSubscription,
            DeviceInfoManager deviceManager) throws IOException {
        super(device, context, server, protocolSubscription, deviceManager);
    }

    @Override
    public void pause() throws IOException {
        ensureServiceState();
        // Checks the service state and waits for the transport state first, so the Pause request
        // goes to a renderer that is ready for it.
        waitForTransportState(5000L, null);
        final HashMap<String, String> args = createArgs();
        // A failed request becomes an exception carrying the localized "remote pause failed"
        // message.
        new SoapClient(new LocalizedSoapErrorParser(R.String.remotePauseFailed, context)).
                sendRequest("Pause", args, transportService.getService(), true);
       // The position is read after the Pause request, so it reflects where playback stopped.
       savedPosition = getPosition();
    }
}
