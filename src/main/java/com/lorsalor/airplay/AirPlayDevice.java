/*
 * Presents one jmDNS service record of an AirPlay receiver as a MediaProvider, answering from the
 * record's name, properties and URLs. openStream builds an AirPlayPlayer for it using the phone's
 * WiFi IPv4 address.
 */
package com.lorsalor.airplay;

import com.lorsalor.gallerycast.MediaProvider;
import com.lorsalor.gallerycast.MediaStream;
import com.lorsalor.gallerycast.R;
import com.lorsalor.gallerycast.ServerFragment;
import com.lorsalor.util.NetworkAddresses;

import java.io.IOException;
import java.net.Inet4Address;

public class AirPlayDevice implements MediaProvider {

    private final javax.jmdns.ServiceInfo service;

    public AirPlayDevice(javax.jmdns.ServiceInfo service) {
        this.service = service;
    }

    @Override
    public String getDeviceName() {
        return service.getName();
    }

    @Override
    public String getModel() {
        String value = service.getPropertyString("model");
        // Keeps the part before the first comma, e.g. "A1,2" gives "A1"; without the property a
        // fixed placeholder is returned.
        return value == null ? "No Model Name" : value.split(",")[0];
    }

    @Override
    public String getDeviceId() {
        // The first advertised URL is the id, and AirPlayPlayer also uses it as the base of its
        // requests.
        return getUrls()[0];
    }

    @Override
    public boolean isAvailable() {
        // A record carrying a "pw" property, whatever its value, is reported unavailable.
        return service.getPropertyString("pw") == null;
    }

    @Override
    public MediaStream openStream(ServerFragment serverFragment)
            throws IOException {
        Inet4Address address = NetworkAddresses.getWifiIpv4Address(serverFragment.getApp());
        // Without this address the player cannot build a media URL the receiver can reach, so
        // opening fails here.
        if (address == null) {
            throw new IOException("Failed to get WiFi IP Address");
        }
        return new AirPlayPlayer(this, serverFragment, address);
    }

    @Override
    public void loadThumbnail(int maxSide, ThumbnailCallback thumbnailCallback) {
        // Returns the same bundled drawable for every device, keyed by device id; maxSide is not
        // used.
        thumbnailCallback.onThumbnailLoaded(thumbnailCallback.getView().getContext().getResources().getDrawable(R.Drawable.apple), getDeviceId());
    }

    @Override
    public void beforeConnect(ServerFragment serverFragment) {

    }

    @Override
    public void afterConnect(ServerFragment serverFragment) {

    }

    /**
     * The service name identifies the receiver, so the instance built from a removal event, which
     * carries no address any more, equals the listed one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AirPlayDevice && getDeviceName().equals(((AirPlayDevice) o).getDeviceName());
    }

    @Override
    public int hashCode() {
        return getDeviceName().hashCode();
    }

    public String getProperty(String key) {
        return service.getPropertyString(key);
    }

    public String[] getUrls() {
        return service.getURLs();
    }
}
