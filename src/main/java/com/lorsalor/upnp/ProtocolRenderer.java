package com.lorsalor.upnp;

import com.lorsalor.http.NioSocketServer;
import com.lorsalor.image.MediaDetails;

import java.net.InetAddress;

/**
 * A {@link RendererBase} that provides resource paths for media.
 */
public abstract class ProtocolRenderer extends RendererBase {
    /**
     * RendererBase registers HTTP handlers before this constructor returns, so a subclass must be
     * ready for that during construction.
     */
    public ProtocolRenderer(NioSocketServer httpServer, String name) {
       super(httpServer, name);
    }

    /**
     * Get the resource path for media.
     *
     * @param details   The media to get a path for.
     * @param ipAddress The IP address of the requesting device.
     * @param title      The display name for the object
     * @return The path for the resource on the server
     */
    public abstract String getResourceUri(MediaDetails details, InetAddress ipAddress, String title);

    /**
     * Release what was kept for the session of the player that is being released, such as the
     * media behind the paths handed out.
     */
    public abstract void release();
}
