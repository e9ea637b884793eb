package com.lorsalor.airplay;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MacAddressFormatter {
    public static String formatHardwareAddress(NetworkInterface networkInterface)
            throws SocketException {
        // Each byte becomes two hex digits with no separator. Loopback, and Android 11 on for
        // apps, give no hardware address: the id is then all zeros.
        byte [] macAddress = networkInterface.getHardwareAddress();
        if (macAddress == null) {
            macAddress = new byte[6];
        }
        StringBuilder beMACStr = new StringBuilder("0x");
        for (int i = 0; i < macAddress.length; i++) {
            // The & 0xFF stops sign extension, so byte -1 gives "FF", not "FFFFFFFF".
            beMACStr.append(String.format("%02X", macAddress[i] & 0xFF));
        }
        return beMACStr.toString();
    }
}
