/*
 * Stand-in for Play services' CastDevice: a Cast receiver found by the MediaRouter stand-in,
 * carried in its route's extras; the Cast API stand-in connects to its host and port.
 */
package com.google.android.gms.cast;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.io.Serializable;

/**
 * Without an equals override, two devices are equal here only if they are the same object; Play
 * services' CastDevice compares device ids.
 */
public class CastDevice implements Serializable {
    /** Key of the device in a route's extras */
    public static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String host;
    private final int port;
    private final int capabilities;
    private final String iconUrl;

    public CastDevice(String host, int port, int capabilities, String iconUrl) {
        this.host = host;
        this.port = port;
        this.capabilities = capabilities;
        this.iconUrl = iconUrl;
    }

    /** Null if the bundle holds none */
    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public boolean hasCapability(int capability) {
        return (capabilities & capability) == capability;
    }

    /** The receiver's one icon, whatever the size asked for, or null */
    public WebImage getIcon(int width, int height) {
        return iconUrl == null ? null : new WebImage(Uri.parse(iconUrl));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
