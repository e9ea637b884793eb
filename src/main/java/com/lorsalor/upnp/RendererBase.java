/*
 * Base for content sources served through the shared HTTP server. The constructor records the
 * server's port and registers handlers: GET and HEAD go to a dispatcher that uses this object as
 * its response factory, and NOTIFY goes to a new EventManager. Subclasses supply detail parsing
 * and thumbnail and album art URIs.
 */
package com.lorsalor.upnp;

import com.lorsalor.http.NioSocketServer;
import com.lorsalor.http.handler.SelectionDispatcher;
import com.lorsalor.http.response.ResponseFactory;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.upnp.event.EventManager;

import java.net.InetAddress;
import java.net.URI;

public abstract class RendererBase implements ResponseFactory {
    protected int port;
    protected String name;
    private EventManager notifyHandler;

    public RendererBase(NioSocketServer httpServer, String name) {
        port = httpServer.getPort();
        this.name = name;
        // Called from the constructor, so an override in a subclass runs before that subclass's
        // own fields are initialized.
        registerHandlers(httpServer);
    }

    public void onRefresh() {
    }

    protected void registerHandlers(NioSocketServer httpServer) {
        SelectionDispatcher dispatcher = new SelectionDispatcher(this);
        httpServer.addHandler("GET", dispatcher);
        httpServer.addHandler("HEAD", dispatcher);
        httpServer.addHandler("NOTIFY", notifyHandler = new EventManager(httpServer));
    }

    public EventManager getNotifyHandler() {
        return notifyHandler;
    }

    public int getPort() {
        return port;
    }

    public void updatePort(NioSocketServer httpServer) {
        // Re-reads the port, so URLs built later match a server that is now on another port.
        port = httpServer.getPort();
    }

    protected String buildBaseUrl(InetAddress addr) {
        // Copies the field once so the check and the appended value use the same port.
        final int port = this.port;
        StringBuilder builder = new StringBuilder(5 + addr.getHostAddress().length() + 6);
        builder.append("http://").append(addr.getHostAddress()).append(port == 80 ? "" : ":" + port);
        return builder.toString();
    }

    /**
     * Parse details from a given node on this renderer.
     */
    public abstract MediaDetails parseDetails(URI node);
    public abstract String getThumbnailUri(MediaDetails details, InetAddress addr);
    public abstract String getAlbumArtUri(MediaDetails details, InetAddress addr);
}
