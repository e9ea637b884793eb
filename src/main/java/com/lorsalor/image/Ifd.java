/*
 * Parses one TIFF image file directory and keeps its tag values in a map keyed by tag number. read
 * reads the main entries and the next-directory link, then follows the EXIF and GPS pointers into
 * the same map and reads each SUB_IFDS child into its own Ifd. Values that fit in four bytes are
 * decoded in place. Larger ones are read through a copy of the source, so the main reader stays on
 * the entry table. Very large values and out-of-line UNDEFINED data are stored only as offset and
 * length.
 */
package com.lorsalor.image;

import com.lorsalor.util.SparseObjectArray;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class Ifd {
    /**
     * Byte size of each TIFF field type, indexed by type.
     */
    private static final int[] TYPE_SIZES = new int[]{0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};
    /**
     * Shared by every instance and used only under its own lock in getDate; it works in the
     * default time zone.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    private final SparseObjectArray<Object> entries = new SparseObjectArray<>(20);
    /**
     * Base added to every data offset read from the entries, so stored offsets become absolute
     * source positions.
     */
    public final int offset;
    /**
     * Raw four-byte value that follows the entry table; this class only stores it and does not
     * follow it.
     */
    public int nextOffset;
    /**
     * Set by read to offset plus the position where the copy used for out-of-line values stopped.
     */
    public int size;
    private List<Ifd> subDirectories;
    private Ifd nextDirectory;

    protected Ifd(final int offset) {
        this.offset = offset;
    }

    protected Ifd() {
        this(0);
    }

    public void read(final CopyableSource source, final int maxOffsetExclusive) throws IOException {
        final ByteBuffer buffer = source.getBuffer();
        int newOffset = readEntries(source, buffer, maxOffsetExclusive);
        // The next-directory link must follow the entries directly, so this read relies on
        // readEntries leaving the buffer just past the last entry.
        nextOffset = buffer.getInt();

        // EXIF and GPS entries are merged into this directory's map, so a tag number used in both
        // places keeps the value read later.
        final Number exifPointer = getNumber(TiffTags.EXIF_IFD_POINTER);
        if (exifPointer != null) {
            if (exifPointer.intValue() >= 0) {
                source.seek(offset + exifPointer.intValue());
                readEntries(source, buffer, maxOffsetExclusive);
            }
        }
        final Number gpsPointer = getNumber(TiffTags.GPS_IFD_POINTER);
        if (gpsPointer != null) {
            if (gpsPointer.intValue() > 0) {
                source.seek(offset + gpsPointer.intValue());
                readEntries(source, buffer, maxOffsetExclusive);
            }
        }

        // A single SUB_IFDS value comes back from getObjects as a one-element array. Each child
        // shares this base offset and reads only its entries, with no EXIF, GPS or next link.
        final Object[] subs = getObjects(TiffTags.SUB_IFDS);
        if (subs != null && subs.length > 0) {
            subDirectories = new ArrayList<>(subs.length);
            for (int i = 0; i < subs.length; i++) {
                source.seek(offset + ((Number) subs[i]).intValue());
                final Ifd ifd = new Ifd(offset);
                ifd.readEntries(source, buffer, maxOffsetExclusive);
                subDirectories.add(ifd);
            }
        }
        size = offset + newOffset;
    }

    public void put(final short tag, final Object value) {
        entries.put(tag, value);
    }

    public boolean contains(final short tag) {
        return entries.indexOfKey(tag) >= 0;
    }

    public String getString(final Short tag) {
        return entries.get(tag) instanceof String ? (String) entries.get(tag) : null;
    }

    /**
     * An Integer is returned directly and any other Number through intValue; a missing or
     * non-numeric value gives defaultValue.
     */
    public int getInt(final Short tag, int defaultValue) {
        final Object byteValue = entries.get(tag);
        if (byteValue instanceof Integer) {
            defaultValue = (Integer) byteValue;
        } else if (byteValue instanceof Number) {
            defaultValue = ((Number) byteValue).intValue();
        }
        return defaultValue;
    }

    /**
     * A single stored value is wrapped into a one-element array, so callers handle one item and
     * many items alike.
     */
    public Object[] getObjects(final Short tag) {
        final Object result = entries.get(tag);
        final Object[] values;
        if (result instanceof Object[]) {
            values = (Object[]) result;
        } else if (result == null) {
            values = null;
        } else {
            values = new Object[]{result};
        }
        return values;
    }

    public byte[] getBytes(final Short tag) {
        final Object bytes = entries.get(tag);
        return bytes instanceof byte[] ? (byte[]) bytes : null;
    }

    /**
     * A value of exactly aClass becomes a one-element array. An Object[] is copied element by
     * element into a new aClass array, where an element of another type throws ArrayStoreException
     * and null elements stay null. Anything else, byte[] included, gives null.
     */
    public <T> T[] getArray(final Short tag, Class<T> aClass) {
        final Object result = entries.get(tag);
        final T[] values;
        if (result != null) {
            if (result.getClass() == aClass) {
                values = (T[]) Array.newInstance(aClass, 1);
                values[0] = (T) result;
            } else if (result instanceof Object[]) {
                final Object[] array = (Object[]) result;
                values = (T[]) Array.newInstance(aClass, array.length);
                for (int i = 0; i < values.length; i++) {
                    if (array[i] != null) {
                        values[i] = (T) array[i];
                    }
                }
            } else {
                values = null;
            }
        } else {
            values = null;
        }
        return values;
    }

    public Number getNumber(final Short tag) {
        final Object number = entries.get(tag);
        return number instanceof Number ? (Number) number : null;
    }

    /**
     * SHORT, LONG, SLONG and IFD values are boxed as Integer and match here; SSHORT values are
     * boxed as Short and give null.
     */
    public Integer getShort(final Short tag) {
        final Object value = entries.get(tag);
        return value instanceof Integer ? (Integer) value : null;
    }

    /**
     * Expects the 19-character form year:month:day hour:minute:second and reads each field from a
     * fixed character range, without checking the separators. Returns Long.MIN_VALUE when the
     * string is missing, has another length, falls outside the years 1900 to 2100, or is not
     * numeric.
     */
    public long getDate(final Short tag) {
        long date = Long.MIN_VALUE;
        final String s = getString(tag);
        if (s != null && s.length() == 19) {
            try {
                final int year = Integer.parseInt(s.substring(0, 4));
                if (year >= 1900 && year <= 2100) {
                    synchronized (Ifd.CALENDAR) {
                        Ifd.CALENDAR.set(year, //YYYY
                                Integer.parseInt(s.substring(5, 7)) - 1, // MM
                                Integer.parseInt(s.substring(8, 10)), //DD
                                Integer.parseInt(s.substring(11, 13)),//HH
                                Integer.parseInt(s.substring(14, 16)),//mm
                                Integer.parseInt(s.substring(17, 19)));//ss
                        Ifd.CALENDAR.getTimeInMillis();//Ensure updated
                        date = Ifd.CALENDAR.getTimeInMillis();
                    }
                }
            } catch (final NumberFormatException e) {
                e.printStackTrace();
                System.out.println(s);
            }
        }
        return date;
    }

    public UnsignedRational getRational(final Short tag) {
        final Object fraction = entries.get(tag);
        return fraction instanceof UnsignedRational ? (UnsignedRational) fraction : null;
    }

    public UndefinedValue getUndefined(final Short tag) {
        final Object undefined = entries.get(tag);
        return undefined instanceof UndefinedValue ? (UndefinedValue) undefined : null;
    }

    public LargeValue getLarge(final Short tag) {
        final Object large = entries.get(tag);
        return large instanceof LargeValue ? (LargeValue) large : null;
    }

    public List<Ifd> getSubDirectories() {
        return subDirectories;
    }

    public Ifd getNextDirectory() {
        return nextDirectory;
    }

    /**
     * MAKER_NOTE must be stored as an UndefinedValue, which happens only for type 7 data longer
     * than four bytes. If the note starts with match, entries are read from match.length + max
     * bytes into it and must end before the note's end minus max; with a 10-byte match and max 2,
     * the table starts 12 bytes in. The base is this offset when keepOffset is set, otherwise the
     * note's start. On a mismatch the earlier nextDirectory is returned unchanged.
     */
    protected Ifd readNextMatching(final CopyableSource reader, final boolean keepOffset, final byte[] match, final int max) throws IOException {
        final UndefinedValue value = getUndefined(TiffTags.MAKER_NOTE);
        final int next = value.offset;
        reader.seek(next);
        final ByteBuffer buffer = reader.getBuffer();
        boolean ok = reader.ensureAvailable(match.length);
        if (ok) {
            final byte[] chars = new byte[match.length];
            buffer.get(chars);
            ok = Arrays.equals(match, chars);
            if (ok) {
                nextDirectory = new Ifd(keepOffset ? this.offset : next);
                reader.seek(next + match.length + max);
                nextDirectory.readEntries(reader, buffer, value.offset + value.length - max);
            }
        }
        return nextDirectory;
    }

    /**
     * Reads the entries of one directory into this Ifd. Values stored elsewhere in the file are
     * read through a copy of the source; the position that copy ends at is returned.
     */
    protected int readEntries(final CopyableSource source, final ByteBuffer buffer, final int maxOffsetExclusive) throws IOException {
        // The count is an unsigned 16-bit value. The check covers only the 12-byte entries: 10
        // entries read at position 100 need a maxOffsetExclusive of at least 220.
        final int NUM_ENTRIES = 0xffff & buffer.getShort();
        if (NUM_ENTRIES * 12 + (int) source.position() > maxOffsetExclusive) {
            throw new IOException("TiffParser.readImageFileDirectory() - Corrupt IFD (or bad code) buffer to"
                    + " small (" + buffer.remaining() + " for entries " + NUM_ENTRIES);
        }
        // A copy reads the out-of-line values so the main buffer stays on the entry table. For
        // FileSource the copy is one reused snapshot, which is why it is closed before returning.
        final CopyableSource offsetReader = source.copy();
        try {
            final ByteBuffer offsetBuffer = offsetReader.getBuffer();
            for (int i = 0; i < NUM_ENTRIES; i++) {
                // A table that runs past the available data is cut short rather than failing.
                if (!source.ensureAvailable(12)) {
                    break;
                }
                final short TAG = buffer.getShort();
                final short TYPE = buffer.getShort();
                final int NUM_ITEMS = buffer.getInt();
                if (TYPE < 1 || TYPE >= TYPE_SIZES.length || NUM_ITEMS == 0) {
                    // unknown type or no items: skip the value field
                    buffer.getInt();
                    continue;
                }
                if (NUM_ITEMS < 0) {
                    throw new IOException("TiffParser.readImageFileDirectory() - Corrupt File (or bad code): 0x" + Integer.toString(TAG, 16) + ": " + TYPE + ": " + NUM_ITEMS);
                }
                // A value of four bytes or less sits in the entry itself, such as two SHORTs; a
                // single RATIONAL takes 8 bytes and is stored elsewhere.
                final int length = TYPE_SIZES[TYPE] * NUM_ITEMS;
                final int position = buffer.position();
                if (length <= 4) {
                    // storeValue may read fewer than four bytes, so the position is then reset to
                    // the end of the value field.
                    storeValue(TAG, TYPE, NUM_ITEMS, buffer);
                    ((Buffer) buffer).position(position + 4);
                } else {
                    final int DATA_POSITION = buffer.getInt();
                    // A zero data position is skipped; only a negative one is an error.
                    if (DATA_POSITION > 0) {
                        if (TYPE == 7) {
                            entries.put(TAG, new UndefinedValue(offset + DATA_POSITION, length));
                        } else if (length > offsetBuffer.capacity() / 2) {
                            entries.put(TAG, new LargeValue(TYPE, offset + DATA_POSITION, length));
                        } else if (length > 4) {
                            offsetReader.seek(offset + DATA_POSITION);
                            // A value that cannot be loaded is left out without notice.
                            if (offsetReader.ensureAvailable(length)) {
                                storeValue(TAG, TYPE, NUM_ITEMS, offsetBuffer);
                            }
                        }
                    } else if (DATA_POSITION != 0) {
                        throw new IOException("TiffParser.readImageFileDirectory() - dataPosition < 0: " + DATA_POSITION);
                    }
                }
            }
            return (int) offsetReader.position();
        } finally {
            offsetReader.close();
        }
    }

    /**
     * Returns null for the byte and ASCII types, which storeValue handles itself. LONG, SLONG and
     * IFD are all read as signed ints, so LONG values of 2^31 and above come out negative.
     */
    private Number readValue(final short type, final ByteBuffer buffer) {
        final Number value;
        switch (type) {
            case 3: //SHORT 16-bit (2-byte) unsigned integer
                value = buffer.getShort() & 0xFFFF;
                break;
            case 8: //SSHORT A 16-bit (2-byte) signed (twos-complement) integer.
                value = buffer.getShort();
                break;
            case 4: //LONG 32-bit (4-byte) unsigned integer.
            case 9: //SLONG A 32-bit (4-byte) signed (twos-complement) integer.
            case 13://IFD The 32-bit (4-byte) unsigned integer offset to a new Image File Directory.
                value = buffer.getInt();
                break;
            case 5: //RATIONAL Two LONGs.
                // the first Long is the numerator, the second Long expresses the denominator.
                value = new UnsignedRational(buffer.getInt(), buffer.getInt());
                break;
            case 10: //SRATIONAL Two SLONG's the first SLONG is the numerator, and the second SLONG is the denominator.
                value = new SignedRational(buffer.getInt(), buffer.getInt());
                break;
            case 11: //FLOAT Single precision (4-byte) IEEE format.
                value = buffer.getFloat();
                break;
            case 12: //DOUBLE Double precision (8-byte) IEEE format.
                value = buffer.getDouble();
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    /**
     * Byte types are kept as one byte[], and ASCII reads numItems - 1 bytes, leaving out the final
     * NUL. Other types give one Number when numItems is 1, an Object[] for 2 to 1023 items, and
     * nothing at all from 1024 items up.
     */
    private void storeValue(final short tag, final short type, final int numItems,
                            final ByteBuffer buffer) {
        switch (type) {
            // just read the bytes, keep them packed
            case 1: //BYTE 8-bit unsigned integer.
            case 6: //SBYTE An 8-bit byte that may contain anything, depending on the definition of the field.
            case 7: //UNDEFINED 8-bit byte that may contain anything, depending on the definition of the field.
            {
                final byte[] chars = new byte[numItems];
                buffer.get(chars);
                entries.put(tag, chars);
                break;
            }
            case 2: //ASCII 8-bit byte that contains a 7-bit ASCII code; the last byte must be NUL (binary zero).
                if (numItems > 0) {
                    final StringBuilder value = new StringBuilder(numItems - 1);
                    for (int j = 1; j < numItems; j++) {
                        final byte b = buffer.get();
                        value.append((char) b);
                    }
                    entries.put(tag, value.toString());
                }
                break;
            default:
                if (numItems == 1) {
                    final Number value = readValue(type, buffer);
                    entries.put(tag, value);
                } else if (numItems < 1024) {
                    final Object[] values = new Object[numItems];
                    for (int j = 0; j < numItems; j++) {
                        final Number value = readValue(type, buffer);
                        values[j] = value;
                    }
                    entries.put(tag, values);
                }
                break;
        }
    }

    @Override
    public String toString() {
        // Keys are zero-padded four-digit hex tags in a TreeMap, so the output is sorted by tag;
        // for example 0x10f becomes 010f.
        final TreeMap<String, Object> tree = new TreeMap<>();
        final int size = entries.size();
        for (int i = 0; i < size; i++) {
            final short key = entries.keyAt(i);
            Object value = entries.get(key);
            if (value instanceof Object[] && !(value instanceof byte[])) {
                final Object[] objects = (Object[]) value;
                final StringBuilder stringBuilder = new StringBuilder("[");
                String separator = "";
                for (final Object object : objects) {
                    stringBuilder.append(separator);
                    stringBuilder.append(object);
                    separator = ", ";
                }
                stringBuilder.append(']');
                value = stringBuilder.toString();
            }
            final String string = Integer.toHexString(0xffff & (int) key);
            tree.put("0000".substring(string.length()) + string, value);
        }
        final StringBuilder stringBuilder = new StringBuilder(tree.toString());
        // The next directory follows after a > line and each child directory after a - line, each
        // printed recursively.
        if (nextDirectory != null) {
            stringBuilder.append("\n>");
            stringBuilder.append(nextDirectory.toString());
        }
        if (subDirectories != null && !subDirectories.isEmpty()) {
            for (Ifd dir : subDirectories) {
                stringBuilder.append("\n-");
                stringBuilder.append(dir.toString());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Records a value too large to load, with its TIFF type, absolute offset and byte length.
     */
    public static class LargeValue {
        public final short type;
        public final int offset;
        public final int length;

        private LargeValue(final short type, final int offset, final int length) {
            this.type = type;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public String toString() {
            return "Large: T=" + type + " O=" + offset + " L=" + length;
        }
    }

    /**
     * Records where UNDEFINED data lies, as absolute offset and byte length.
     */
    public static class UndefinedValue {
        public final int offset;
        public final int length;

        private UndefinedValue(final int offset, final int length) {
            this.offset = offset;
            this.length = length;
        }

        @Override
        public String toString() {
            return "Undefined: O=" + offset + " L=" + length;
        }
    }
}
