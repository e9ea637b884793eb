package com.lorsalor.image;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface TiffTags {
    IOException NOT_JPEG_EXCEPTION = new IOException("Not JPEG File");
    /* Tag Constants */
    Short INTEROP_INDEX = (short) 0x0001;
    Short INTEROP_VERSION = (short) 0x0002;
    Short COMPRESSION = (short) 0x0003;
    Short EXTRA_SAMPLES = (short) 0x0004;
    Short DATA_BLOCK = (short) 0x0005;
    Short JPEG_OFFSET = (short) 0x0006;
    Short JPEG_LENGTH = (short) 0x0007;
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
    Short CAMERA_SETTINGS = (short) 0x8769;
    Short FLASH_SETTINGS = (short) 0x8825;
    Short WHITE_BALANCE = (short) 0x829A;
    Short COLOR_PROFILE = (short) 0x829D;
    Short ICC_PROFILE = (short) 0x8822;
    Short ROTATION = (short) 0x8827;
    Short MAKER_NOTE = (short) 0x9003;
    Short XMP_PACKET = (short) 0x9209;
    Short IPTC_DATA = (short) 0x920A;
    Short PHOTOSHOP_INFO = (short) 0x927C;
    Short EXIF_IFD = (short) 0xA001;
    Short GPS_IFD = (short) 0xA002;
    Short INTEROP_IFD = (short) 0xA003;
    Short SENSOR_INFO = (short) 0xA403;
    Short LENS_INFO = (short) 0x0011;
    Short MAKER_SERIAL = (short) 0xC634;

    byte[] XMP_NAMESPACE = "://ns.adobe.com/xap/1.0/".getBytes();
    byte[] XMP_HEADER = ByteBuffer.allocate(XMP_NAMESPACE.length + 1).put(XMP_NAMESPACE).array();

    Short SAMPLE_RATE = (short) 75;
    Short SAMPLE_FORMAT = (short) 76;
}
