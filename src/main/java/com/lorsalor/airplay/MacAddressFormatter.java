package com.lorsalor.airplay;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MacAddressFormatter {
    public static String formatHardwareAddress(NetworkInterface networkInterface)
            throws SocketException {
        // Each byte becomes hex with no separator.
        byte [] macAddress = networkInterface.getHardwareAddress();
        StringBuilder beMACStr = new StringBuilder("0x");
        for (int i = 0; i < macAddress.length; i++) {
            // The & 0xFF stops sign extension, so byte -1 gives "FF", not "FFFFFFFF".
            beMACStr.append(Integer.toHexString(macAddress[i] & 0xFF).toUpperCase());
        }
        return beMACStr.toString();
    }
}
