/*
 * Emulates pause on a renderer by stopping it and then seeking back to the stored position on the
 * next play. The paused flag marks that emulated state: isPaused reports it, and resetPosition
 * leaves the saved position alone while it is set.
 */
package com.lorsalor.upnp;

import android.content.Context;

import com.lorsalor.upnp.device.DeviceInfo;
import com.lorsalor.upnp.device.DeviceInfoManager;
import com.lorsalor.upnp.model.Subscription;

import java.io.IOException;
import java.util.HashMap;

/**
 * Emulates a transport service that is effectively paused.
 */
public class PausedTransport extends UpnpPlayer {
    private boolean paused;

    protected PausedTransport(DeviceInfo device, Context context,
                              ProtocolRenderer contentSource,
                              Subscription protocolSubscription,
                              DeviceInfoManager deviceManager) throws IOException {
        super(device, context, contentSource, protocolSubscription, deviceManager);
    }

    @Override
    protected void play(HashMap<String, String> args) throws IOException {
        // Captured before play runs, so the seek uses the position that pause saved.
        final int seekPosition = savedPosition;
        // The flag is cleared before super.play so that any position reset during play is not
        // suppressed.
        paused = false;
        super.play(args);

        // A zero saved position needs no seek; otherwise the seek waits until the renderer reports
        // PLAYING.
        if (seekPosition > 0) {
            waitForTransportState(5000L, "PLAYING");
            setPosition(seekPosition);
        }
    }

    @Override
    public void pause() throws IOException {
        // Read before stop() ends playback, and stored only after STOPPED is reached.
        int savedPosition = getPosition();
        paused = true;
        stop();
        waitForTransportState(5000L, "STOPPED");
        this.savedPosition = savedPosition;
        // Records PAUSED_PLAYBACK as the transport state in place of the STOPPED the renderer
        // reached.
        transportService.setStateValue(null, "TransportState", "PAUSED_PLAYBACK");
    }

    @Override
    protected void updatePosition() {
        //do nothing
    }

    @Override
    protected void clearPosition() {
        super.clearPosition();
        // Clearing the position also ends the emulated pause.
        paused = false;
    }

    @Override
    protected void resetPosition() {
        // While paused, the saved position must survive so that play can seek back to it.
        if (!paused) {
            super.resetPosition();
        }
    }

    @Override
    protected boolean isPaused() {
        return super.isPaused() || paused;
    }

}
