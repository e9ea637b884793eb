/*
 * Holds the undecoded bytes of one element and reads them on demand as a number, a UTF-8 string or
 * a date. The number layout is chosen from the type registered for the id in ElementTypes and from
 * the byte count.
 */
package com.lorsalor.j.ebml;

import com.lorsalor.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class RawValue extends ElementTag{
    public RawValue(int tagId, byte[] bytes) {
        super(tagId);
        data = bytes;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final byte[] data;
    public long getSize(){
        return data.length;
    }

    @Override
    public Number getNumber(){
        // An id that is missing from ElementTypes cannot be read as a number.
        Integer type = ElementTypes.typeOf(tagId);
        if (type == null){
            throw new IllegalArgumentException("Unmapped Element type " + toString());
        }
        switch (type){
            case ElementTypes.TYPE_INT:
                // Signed values are boxed by width: 1 byte as Byte, 2 as Short, 3 or 4 as Integer,
                // and 5 to 8 as Long. Zero bytes or more than 8 bytes throw.
                switch (data.length){
                    case 1:
                        return (byte) ByteUtils.bytesToInt(data);
                    case 2:
                        return (short) ByteUtils.bytesToInt(data);
                    case 3:
                    case 4:
                        return ByteUtils.bytesToInt(data);
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return ByteUtils.bytesToLong(data);
                    default:
                        throw new NumberFormatException("Invalid INT Size: " + data.length);
                }
            case ElementTypes.TYPE_UINT:
                // An unsigned value gets a box one size wider than a signed value of the same
                // width, so 1 byte becomes a Short and 4 bytes become a Long.
                switch (data.length){
                    case 1:
                        return (short) ByteUtils.bytesToInt(data);
                    case 2:
                    case 3:
                        return ByteUtils.bytesToInt(data);
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return ByteUtils.bytesToLong(data);
                    default:
                        throw new NumberFormatException("Invalid UINT Size: " + data.length);
                }
            case ElementTypes.TYPE_FLOAT:
                // Only 4-byte and 8-byte floats are accepted. They are read big-endian, the order
                // that ByteBuffer.wrap uses by default.
                if (data.length == 4) {
                    return ByteBuffer.wrap(data).getFloat();
                }
                if (data.length == 8) {
                    return ByteBuffer.wrap(data).getDouble();
                }
                throw new NumberFormatException("Invalid Double Size: " + data.length);
            // Ids registered as UTF-8, as dates or as type 0 end up here, so dates have to be read
            // with getDate.
            default:
                throw new NumberFormatException("Not a number type: " + type);
        }
    }
    public long getLongValue(){
        if (data.length > 8){
            throw new NumberFormatException("Greater than 8 bytes");
        }
        return ByteUtils.bytesToLong(data);
    }
    @Override
    public String getString(){
        // Malformed UTF-8 sequences are replaced rather than rejected, so this does not throw on
        // bad bytes.
        return new String(data, UTF8);
    }

    @Override
    public long getDate() {
        // The stored value counts nanoseconds from EPOCH_MILLIS. Dividing by 1,000,000 truncates
        // it to milliseconds, so 2,500,000 ns gives EPOCH_MILLIS + 2.
        return getLongValue()/1000000L + ElementTypes.EPOCH_MILLIS;
    }

    @Override
    public String toString() {
        // Prints the name or the hex id, followed by the byte count in hex.
        return (MatroskaParser.useNames ? MatroskaParser.elementNames().get(tagId) : Integer.toHexString(tagId)) + ": " + Long.toHexString(getSize());
    }
}
