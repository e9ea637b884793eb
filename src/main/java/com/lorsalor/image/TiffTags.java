/*
 * Collects the TIFF, EXIF, GPS and maker-specific tag numbers used to look up Ifd values, plus the
 * XMP header bytes. Tags are boxed Short constants so they can be passed straight to the Ifd
 * getters.
 */
package com.lorsalor.image;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface TiffTags {
    /**
     * One shared exception instance, so its stack trace is the one captured when the interface was
     * initialised.
     */
    IOException NOT_JPEG_EXCEPTION = new IOException("Not JPEG File");
    /* Tag Constants */
    Short GPS_LATITUDE_REF = (short) 0x0001;
    Short GPS_LATITUDE = (short) 0x0002;
    Short GPS_LONGITUDE_REF = (short) 0x0003;
    Short GPS_LONGITUDE = (short) 0x0004;
    Short GPS_ALTITUDE_REF = (short) 0x0005;
    Short GPS_ALTITUDE = (short) 0x0006;
    Short GPS_TIME_STAMP = (short) 0x0007;
    Short SHOOTING_DATE = (short) 0x0027;
    Short EXPOSURE_INDEX = (short) 0x0029;
    Short IMAGE_WIDTH = (short) 0x0100;
    Short IMAGE_HEIGHT = (short) 0x0101;
    Short MAKE = (short) 0x010F;
    Short MODEL = (short) 0x0110;
    Short STRIP_OFFSETS = (short) 0x0111;
    Short ORIENTATION = (short) 0x0112;

    Short STRIP_BYTE_COUNTS = (short) 0x0117;
    Short DATE_TIME = (short) 0x0132;
    Short SUB_IFDS = (short) 0x014A;///< child IFD
    Short JPEG_INTERCHANGE = (short) 0x0201;
    Short JPEG_INTERCHANGE_LENGTH = (short) 0x0202;
    Short EXIF_IFD_POINTER = (short) 0x8769;
    Short GPS_IFD_POINTER = (short) 0x8825;
    Short EXPOSURE_TIME = (short) 0x829A;
    Short F_NUMBER = (short) 0x829D;
    Short EXPOSURE_PROGRAM = (short) 0x8822;
    Short ISO_SPEED_RATINGS = (short) 0x8827;
    Short DATE_TIME_ORIGINAL = (short) 0x9003;
    Short FLASH = (short) 0x9209;
    Short FOCAL_LENGTH = (short) 0x920A;
    Short MAKER_NOTE = (short) 0x927C;
    Short COLOR_SPACE = (short) 0xA001;
    Short PIXEL_X_DIMENSION = (short) 0xA002;
    Short PIXEL_Y_DIMENSION = (short) 0xA003;
    Short WHITE_BALANCE = (short) 0xA403;
    /**
     * Small numbers such as this one and the GPS and Panasonic tags have meaning only inside their
     * own directory.
     */
    Short NIKON_PREVIEW_IFD = (short) 0x0011;
    Short DNG_PRIVATE_DATA = (short) 0xC634;

    byte[] XMP_NAMESPACE = "://ns.adobe.com/xap/1.0/".getBytes();
    /**
     * The namespace bytes followed by one zero byte, since a newly allocated buffer starts
     * zero-filled.
     */
    byte[] XMP_HEADER = ByteBuffer.allocate(XMP_NAMESPACE.length + 1).put(XMP_NAMESPACE).array();

    Short PANASONIC_IMAGE_WIDTH = (short) 75;
    Short PANASONIC_IMAGE_HEIGHT = (short) 76;
}
