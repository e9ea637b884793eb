/*
 * Parses an EBML stream, the container format of Matroska and WebM files, into a tree of Node
 * objects that covers only the element ids the caller lists as TagDef trees. parse opens the file
 * through a FileSource wrapped in a StrictSource and checks the leading id. It then walks the
 * elements at each level: it reads each id and size, finds the id by binary search among the
 * wanted definitions, and either keeps a small value as RawValue bytes or records a parent, large
 * or position-only element as a SizedElement offset. The reader, stream and buffer are instance
 * state that is reused across parse calls.
 */
package com.lorsalor.j.ebml;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.FileSource;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.image.StrictSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatroskaParser implements Labeled{
    /**
     * The extension, with its dot, is matched as a substring of the list, so both .mkv and .webm
     * are accepted.
     */
    public static boolean isMatroska(String fileName){
        return ".mkv.webm.".indexOf(MediaUtils.getExtensionWithDot(fileName)) >= 0;
    }
    /**
     * When true, toString on nodes, values and definitions prints names from elementNames instead
     * of hex ids.
     */
    static boolean useNames = false;
    private static HashMap<Integer, String> names;
    /**
     * Limit for values read inline. A matched element larger than this is recorded by offset only,
     * because an inline read must fit in the stream buffer.
     */
    final int bufferSize;
    ByteBuffer buffer;
    FileSource reader;
    StrictSource stream;
    public MatroskaParser(){
        this(4 * 1024);
    }

    public MatroskaParser(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * The first call creates the reader, the stream and the buffer. Later calls only point the
     * existing reader at the new file and keep the same buffer.
     */
    private void open(FileEntry localFile) throws IOException {
        if (stream == null) {
            reader = new FileSource(localFile, bufferSize);
            stream = new StrictSource(reader);
            buffer = stream.getBuffer();
        } else {
            reader.openFile(localFile);
        }
    }

    public List<Node> parse(FileEntry localFile, List<TagDef> tags) throws IOException {
        long size = localFile.getLength();
        List<Node> nodes = new ArrayList<>();
        // A file under 5 bytes gives an empty list and is never opened.
        if (size >= 5) {
            open(localFile);
            stream.seek(0);
            int header = readId();
            // must start with the EBML header element
            if (header != 440786851) {
                throw new IOException("Not MKV");
            }
            // Rewinds after the check, so the header element is parsed like any other top-level
            // element.
            stream.seek(0);
            parseElements(tags, nodes, size);
            stream.close();
        }
        return nodes;
    }

    private void parseElements(List<TagDef> tags, List<Node> result, final long parentEnd) throws IOException {
        // Works on a sorted copy, so removing matched tags leaves the caller's list untouched and
        // the ids can be found by binary search.
        List<TagDef> elements = new ArrayList<>(tags);
        Collections.sort(elements, Element.BY_ID);
        ElementKey key = new ElementKey();
        // Stops as soon as every wanted tag has been found or the position reaches the end of the
        // enclosing element.
        while (!elements.isEmpty() && stream.position() < parentEnd) {
            key.tagId = readId();
            long elementSize = readSize();
            // A negative result means the id is not wanted, and the element's data is skipped
            // below.
            int id = Collections.binarySearch(elements, key, Element.BY_ID);
            if (id >= 0) {
                TagDef def = elements.get(id);
                // A tag that is not repeatable is removed after its first match, so later copies of
                // it are skipped.
                if (!def.isRepeatable()) {
                    elements.remove(id);
                }
                // Elements with children, position-only elements and elements larger than the buffer
                // are recorded by offset and size. Everything else is read whole into a RawValue.
                if (def.hasChildren() || def.isPositionOnly() || elementSize > bufferSize) {
                    // The position after reading the id and the size is where the element's data
                    // starts, so offset plus elementSize is its end.
                    long offset = stream.position();
                    long end = offset + elementSize;
                    Node node = new Node(new SizedElement(key.tagId, offset, elementSize));
                    result.add(node);
                    if (def.hasChildren()) {
                        // Children are searched only up to this element's end, using the
                        // definition's own child list.
                        parseElements(Arrays.asList(def.children), node.children, end);
                    }
                    // When nothing else is wanted at this level the loop ends anyway, so the seek
                    // past the remaining data is left out.
                    if (!elements.isEmpty() && stream.position() != end) {
                        stream.seek(end);
                    }
                } else {
                    // Here elementSize is at most bufferSize, so the int cast holds and
                    // ensureAvailable can fit the whole value in the buffer.
                    byte[] bytes = new byte[(int) elementSize];
                    stream.ensureAvailable((int) elementSize);
                    buffer.get(bytes);
                    ElementTag tag = new RawValue(key.tagId, bytes);
                    result.add(new Node(tag));
                }
            } else {
                stream.skip(elementSize);
            }
        }
    }

    private int readId() throws IOException {
        // [Class A - 1 byte] 1aaaaaaa
        // [Class B - 2 bytes] 01aaaaaa aaaaaaaa
        // [Class C - 3 bytes] 001aaaaa aaaaaaaa aaaaaaaa
        // [Class D - 4 bytes] 0001aaaa aaaaaaaa aaaaaaaa aaaaaaaa
        stream.ensureAvailable(1);
        ByteBuffer buffer = stream.getBuffer();
        int mask = buffer.get() & 0xFF;
        int id = mask;
        if ((mask & 0x80) == 0x80) {
            // Class A
        } else if ((mask & 0xC0) == 0x40) { // 01??
            // Class B
            stream.ensureAvailable(1);
            // The length-marker bits stay in the returned id, so the two bytes 0x41 0x23 give
            // 0x4123, and ids are compared with their marker bits included.
            id = (mask << 8) | (buffer.get() & 0xFF);
        } else if ((mask & 0xE0) == 0x20) { // 001?
            // Class C
            stream.ensureAvailable(2);
            id = (mask << 16) | (buffer.getShort() & 0xFFFF);
        } else if ((mask & 0xF0) == 0x10) { // 0001
            // Class D
            stream.ensureAvailable(3);
            id = (mask << 24) | ((buffer.get() & 0xFF) << 16) | (buffer.getShort() & 0xFFFF);
        } else {
            // A first byte below 0x10 has no marker bit in its top four bits and is rejected.
            throw new IOException("Invalid AbsElement: " + Integer.toHexString(mask));
        }
        return id;
    }

    private long readSize() throws IOException {
        // Unsigned size, up to 8 bytes
        stream.ensureAvailable(1);
        ByteBuffer buffer = stream.getBuffer();
        int mask = buffer.get() & 0xFF;
        int marker = 0x80;
        int leading = 0x80;
        int len = 0;
        // the position of the first set bit gives the number of extra bytes
        while ((mask & leading) != marker && len < 8) {
            len++;
            marker >>= 1;
            leading |= marker;
        }
        // len reaches 8 only when the first byte is zero, since a zero byte has no length marker.
        if (len == 8) {
            throw new IOException("Not Valid Size: " + Integer.toHexString(mask));
        }
        stream.ensureAvailable(len);
        // marker - 1 masks off the marker and every bit above it. For the first byte 0x40 followed
        // by 0x02, len is 1, the first byte adds 0, and the result is 2.
        long value = mask & (marker - 1);
        // The remaining bytes are read in 4-, 2- and 1-byte steps, so a len of 7 is read as 4,
        // then 2, then 1.
        while (len != 0) {
            switch (len) {
                case 1:
                    value = (value << 8) | (buffer.get() & 0xFFL);
                    len = 0;
                    break;
                case 2:
                case 3:
                    value = (value << 16) | (buffer.getShort() & 0xFFFFL);
                    len -= 2;
                    break;
                default:
                    value = (value << 24) | (buffer.getInt() & 0xFFFFFFFFL);
                    len -= 4;
                    break;
            }
        }
        return value;
    }

    /**
     * Built on first use and kept in a static field. It maps each int constant declared on Labeled
     * to its field name.
     */
    static Map<Integer, String> elementNames(){
        if (names != null){
            return names;
        }
        names = new HashMap<>();
        for (Field field : Labeled.class.getDeclaredFields()){
            if (field.getType() == Integer.TYPE) {
                field.setAccessible(true);
                try {
                    names.put(field.getInt(null), field.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return names;
    }
    /**
     * A reusable probe that carries only an id, so the binary search against TagDef entries needs
     * no new object for each element.
     */
    class ElementKey implements Element {
        int tagId;
        @Override
        public int getTagId(){
            return tagId;
        }
    }
}
